package com.briridor.common.data

/**
 * Settings the Briridor server gives a device. The defaults change nothing in a library's own
 * configuration: processing mode index 1 (Monitor of Basic, Monitor, Backstop), no read-ahead
 * limit, no backup levels, A/B playback for everyone and authentication status 0 (not
 * registered; 1 authenticated, 2 or 3 no valid licence, 4 not registered).
 */
data class ServerSettings(
    private val processingModeIndex: Int = 1,
    private val lookAheadMaxSegmentCount: Int = Int.MAX_VALUE,
    private val lookAheadBackupLevel: Int = 0,
    private val playerBackupLevel: Int = 0,
    val aBPlaybackPercentage: Double = 1.0,
    val authenticationStatus: Int = 0
) {
    fun getPlayAssureProcessingMode(): Int = processingModeIndex

    fun getLookAheadMaxSegmentCount(): Int = lookAheadMaxSegmentCount

    fun getLookAheadBackupLevel(): Int = lookAheadBackupLevel

    fun getPlayerBackupLevel(): Int = playerBackupLevel
}
