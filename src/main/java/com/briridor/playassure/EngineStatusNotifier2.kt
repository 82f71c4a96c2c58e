/*
 * Forwards the manager's engineStatus to the observer configured on the manager through its
 * status-change callback.
 */
package com.briridor.playassure

internal suspend fun PlayAssureManager.notifyEngineStatus2() {
    config.playAssureObserver.reportEngineStatusChanged(engineStatus)
}
