package com.briridor.playassure

/**
 * The outcome of engine initialization, as reported to [PlayAssureStatus.initializationComplete].
 */
enum class InitializationResult {
    SUCCESS,
    FILE_SYSTEM_UNAVAILABLE,
    ROOT_DIRECTORY_UNAVAILABLE,
    ROOT_CREATION_FAILED,
    UNABLE_TO_START_SERVER,
    LOCALHOST_UNAVAILABLE
}
