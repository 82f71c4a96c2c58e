package com.briridor.playassure

/**
 * The observer an application implements to follow PlayAssure. It is given to
 * [PlayAssureConfig.Builder.playAssureObserver].
 */
interface PlayAssureStatus {
    /**
     * The engine moved to [state].
     */
    fun reportEngineStatusChanged(state: PlayAssureEngineState)

    /**
     * Initialization finished with [result].
     */
    fun initializationComplete(result: InitializationResult)

    /**
     * Throttling of the player's requests started (true) or stopped (false).
     */
    fun reportPlaybackThrottled(throttled: Boolean)

    /**
     * The player selected another video bitrate.
     */
    fun bitrateChangeReported(info: PlayAssureStatusInfoImpl)

    /**
     * Playback or caching progressed.
     */
    fun progressReported(info: PlayAssureStatusInfoImpl)

    /**
     * The main manifest was parsed.
     */
    fun reportParsingSuccess()

    /**
     * A manifest or sub-manifest could not be parsed.
     */
    fun reportParsingFail(error: PlayAssureError, message: String)

    /**
     * The network does not support PlayAssure processing.
     */
    fun reportNetworkFail()

    /**
     * Playback cannot continue.
     */
    fun reportPlaybackFail(error: PlayAssureError, message: String)
}
