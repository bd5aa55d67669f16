package com.belnonex.labs.transe

/**
 * Does nothing when invoked.
 */
internal object TransDLogger1 : () -> Unit by ({})
