package com.belnonex.labs.transe

/**
 * TransR logger function; does nothing.
 */
private val TransRLogger: Function0<Unit> = {
    Unit
}
