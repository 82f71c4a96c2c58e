package com.briridor.playassure

/**
 * How the preferred video stream is chosen for caching.
 */
enum class PlayAssurePreferredBitrateSelectionMethod {
    // The lowest bitrate stream
    Lowest,
    // The stream closest to the configured target bitrate
    Target
}
