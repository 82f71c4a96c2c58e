package com.briridor.common

/**
 * Process-wide switches shared by the Briridor libraries.
 */
object Common {
    /** Verbose and debug log lines are written only while this is set. */
    @Volatile
    @JvmStatic
    var SDK_LOGCONFIG_DEBUG_BUILD: Boolean = false
}
