/*
 * Defines the tuning values a playback-assurance component reads, and a fluent Builder that
 * gathers them. Callers set only what they need on the Builder and then call build(). build()
 * requires an observer and passes every other value to PlayAssureConfigImpl unchanged, including
 * defaults such as -1 and any nulls left unset. Several Builder fields are nullable while the
 * matching interface properties are not, so the implementation decides their final values rather
 * than this code.
 */
package com.briridor.playassure

import android.content.Context

interface PlayAssureConfig {
    val playAssureObserver: PlayAssureStatus
    val processingMode: PlayAssureProcessingMode
    val targetBitrate: Long
    /**
     * Unlike the other properties, mode has no Builder field or setter, so build() never supplies
     * it.
     */
    val mode: String
    val lookAheadSegmentCount: Int
    val minimumStartingIndex: Int
    val lookAheadMaximumVideoSegmentDownloadCount: Int
    val lookAheadBackupVideoLevel: Int
    val playerBackupVideoLevel: Int
    val lookAheadBehindPlayer: Boolean
    val requiredCacheMbps: Double
    val minimumActiveRequestThreshold: Int
    val minimumWebServerIdleThreshold: Int
    val headroom: Int
    val cacheHigherPlayerRequests: Boolean

    data class Builder @JvmOverloads constructor(
        val context: Context,
        var playAssureObserver: PlayAssureStatus? = null,
        var processingMode: PlayAssureProcessingMode? = null,
        var targetBitrate: Long = -1L,
        var lookAheadSegmentCount: Int = 5000,
        var minimumStartingIndex: Int = 10,
        var lookAheadMaximumVideoSegmentDownloadCount: Int? = null,
        var lookAheadBackupVideoLevel: Int? = null,
        var playerBackupVideoLevel: Int? = null,
        var lookAheadBehindPlayer: Boolean = false,
        var requiredCacheMbps: Double = -1.0,
        var minimumActiveRequestThreshold: Int = 2,
        var minimumWebServerIdleThreshold: Int = 1,
        var headroom: Int = 1024,
        var cacheHigherPlayerRequests: Boolean = false
    ) {
        /**
         * Each setter returns this Builder via apply, so calls chain, e.g.
         * Builder(ctx).targetBitrate(3_000_000L).build(). The public vars can also be assigned
         * directly.
         */
        fun playAssureObserver(observer: PlayAssureStatus) = apply { playAssureObserver = observer }
        fun processingMode(processingMode: PlayAssureProcessingMode) = apply { this.processingMode = processingMode }
        fun targetBitrate(bitrate: Long) = apply { targetBitrate = bitrate }
        fun lookAheadSegmentCount(segmentCount: Int) = apply { lookAheadSegmentCount = segmentCount }
        fun minimumStartingIndex(index: Int) = apply { minimumStartingIndex = index }
        fun lookAheadMaximumVideoSegmentDownloadCount(segmentDownloadCount: Int) = apply { lookAheadMaximumVideoSegmentDownloadCount = segmentDownloadCount }
        fun lookAheadBackupVideoLevel(level: Int) = apply { lookAheadBackupVideoLevel = level }
        fun playerBackupVideoLevel(level: Int) = apply { playerBackupVideoLevel = level }
        fun lookAheadBehindPlayer(lookAhead: Boolean) = apply { lookAheadBehindPlayer = lookAhead }
        fun requiredCacheMbps(bitrate: Double) = apply { requiredCacheMbps = bitrate }
        fun minimumActiveRequestThreshold(threshold: Int) = apply { minimumActiveRequestThreshold = threshold }
        fun minimumWebServerIdleThreshold(threshold: Int) = apply { minimumWebServerIdleThreshold = threshold }
        fun headroom(headroom: Int) = apply { this.headroom = headroom }
        fun cacheHigherPlayerRequests(cacheHigherPlayerRequests: Boolean) = apply { this.cacheHigherPlayerRequests = cacheHigherPlayerRequests }

        fun build(): PlayAssureConfig {
            // The observer is the only required value. Building without one throws
            // IllegalArgumentException before any object is created.
            val observer = playAssureObserver ?: throw IllegalArgumentException("Observer is required")

            // Each build() call creates a new implementation from the current field values, so the
            // same Builder can be changed and built again.
            return PlayAssureConfigImpl(
                playAssureObserver = observer,
                processingModePlaceHolder = processingMode,
                targetBitrate = targetBitrate,
                lookAheadSegmentCount = lookAheadSegmentCount,
                minimumStartingIndex = minimumStartingIndex,
                lookAheadMaximumVideoSegmentDownloadCountPlaceHolder = lookAheadMaximumVideoSegmentDownloadCount,
                lookAheadBackupVideoLevelPlaceHolder = lookAheadBackupVideoLevel,
                playerBackupVideoLevelPlaceHolder = playerBackupVideoLevel,
                lookAheadBehindPlayer = lookAheadBehindPlayer,
                requiredCacheMbpsPlaceHolder = requiredCacheMbps,
                minimumActiveRequestThreshold = minimumActiveRequestThreshold,
                minimumWebServerIdleThreshold = minimumWebServerIdleThreshold,
                headroom = headroom,
                cacheHigherPlayerRequests = cacheHigherPlayerRequests
            )
        }
    }
}
