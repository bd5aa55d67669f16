package com.belnonex.labs.transe

/**
 * Does nothing when invoked.
 */
internal object TransDLogger : () -> Unit by ({})
