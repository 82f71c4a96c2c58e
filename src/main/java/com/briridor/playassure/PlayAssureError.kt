package com.briridor.playassure

/**
 * Errors reported to [PlayAssureStatus.reportParsingFail] and [PlayAssureStatus.reportPlaybackFail].
 */
enum class PlayAssureError {
    ManifestParsingFailureError,
    PlaybackFailureError
}
