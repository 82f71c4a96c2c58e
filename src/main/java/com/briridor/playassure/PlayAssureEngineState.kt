package com.briridor.playassure

/**
 * The states of the PlayAssure engine, as reported to [PlayAssureStatus.reportEngineStatusChanged].
 */
enum class PlayAssureEngineState {
    Initializing,
    Unregistered,
    Started,
    Errored,
    Unlicensed,
    Shutdown
}
