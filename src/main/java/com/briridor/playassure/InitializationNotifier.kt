/*
 * Passes the given initialization result unchanged to the configured observer's completion
 * callback.
 */
package com.briridor.playassure

internal suspend fun PlayAssureManager.notifyInitializationComplete(
    result: InitializationResult,
) {
    config.playAssureObserver.initializationComplete(result)
}
