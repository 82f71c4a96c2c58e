package com.briridor.playassure

/**
 * Status information given to the observer with a bitrate change or progress report. The stream
 * lists are filled when the report is made; the estimates are read from the configuration when
 * asked for.
 */
class PlayAssureStatusInfoImpl(private val config: PlayAssureConfigImpl) {
    val iVideoStreams: MutableList<PlayAssureStatusInfoVideoStream> = mutableListOf()
    val iAudioStreams: MutableList<PlayAssureStatusInfoAudioStream> = mutableListOf()
    val iSubTitles: MutableList<PlayAssureStatusInfoSubtitleStream> = mutableListOf()

    /**
     * Estimated seconds until all downloads complete: 0 when complete, -1 when unknown.
     */
    val estimatedTimeRemaining: Double
        get() = config.estimateTimeRemaining()

    /**
     * The bitrates of the video streams, lowest first and comma separated.
     */
    val availableBitrates: String
        get() = config.getAvailableBitrates()
}
