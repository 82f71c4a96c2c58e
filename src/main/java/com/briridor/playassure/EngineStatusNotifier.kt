package com.briridor.playassure

/**
 * Reads engineStatus when called, so the observer gets the current status.
 */
internal suspend fun PlayAssureManager.notifyEngineStatus() {
    config.playAssureObserver.reportEngineStatusChanged(engineStatus)
}
