/*
 * Declares a file-private variable, initSrc, that holds an empty lambda.
 */
package com.belnonex.labs.transe

private var initSrc = {}
