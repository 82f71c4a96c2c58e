package com.briridor.playassure

/**
 * The observer receives _engineStatus as read at the moment of this call.
 */
internal suspend fun PlayAssureManager.notifyEngineStatus3() {
    config.playAssureObserver.reportEngineStatusChanged(_engineStatus)
}
