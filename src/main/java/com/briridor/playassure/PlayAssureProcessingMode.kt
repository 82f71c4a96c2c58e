package com.briridor.playassure

/**
 * How PlayAssure treats the player's video requests. The order is fixed: the server selects a mode
 * by its index, and reports carry the ordinal.
 */
enum class PlayAssureProcessingMode {
    // Read ahead and cache only, never throttle the player
    Basic,
    // Throttle the player towards the bitrate the network can sustain
    Monitor,
    // Throttle the player to a preferred (target) bitrate
    Backstop
}
