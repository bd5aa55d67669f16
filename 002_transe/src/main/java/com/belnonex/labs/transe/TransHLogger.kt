/*
 * Calling this singleton runs log, whose body is empty.
 */
package com.belnonex.labs.transe

private object TransHLogger : () -> Unit {
    fun log() {
    }

    override fun invoke() {
        log()
    }
}
