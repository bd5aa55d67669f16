/*
 * One prediction query: a triple, which part is unknown, a name and a score.
 */
package com.belnonex.labs.transe

data class Exp(
    val head: String,
    val relation: String,
    val tail: String,
    val valName: String,
    val varLocation: String,
    val score: Double
)
