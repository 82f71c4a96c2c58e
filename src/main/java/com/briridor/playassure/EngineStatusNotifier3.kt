package com.briridor.playassure

/**
 * The observer receives engineStatus as read at the moment of this call.
 */
internal suspend fun PlayAssureManager.notifyEngineStatus3() {
    config.playAssureObserver.reportEngineStatusChanged(engineStatus)
}
