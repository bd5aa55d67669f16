/*
 * Declares an empty class with no members or constructor parameters.
 */
package com.belnonex.labs.jenaexample

class jenaexample
