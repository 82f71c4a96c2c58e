/*
 * Paces proxied manifest and segment responses so the player sees a chosen bitrate, and steers
 * which video stream the player is pushed toward. Segment requests enter through
 * throttleResponseToSegmentStreamItemBitrate. It first checks for a media initialization section
 * mismatch; for video segments it then runs the hit/miss state machine in
 * monitorAndAdjustForBitrate before pacing the body with throttleResponseToBitrate. The state
 * machine reads and writes shared config fields (preferredVideoStream, playerThrottled,
 * bitrateStatistics snapshots) and this object's counters, and keeps
 * progressivePreferredVideoStreamIndex aligned with the preferred stream. In Backstop mode the
 * init block fixes the throttle bitrates once, and the two stream-switching helpers return early.
 */
package com.briridor.playassure.proxy

import com.briridor.common.utility.Logger
import com.briridor.playassure.PlayAssureConfigImpl
import com.briridor.playassure.PlayAssureProcessingMode
import com.briridor.playassure.internal.manifeststream.SegmentStreamItem
import com.briridor.playassure.internal.manifeststream.VideoStreamBase
import java.util.concurrent.TimeUnit

// Class to track the bandwidth used during manifest and segment requests and throttle the response to that request to not exceed the target bitrate.
class ProxyRequestThrottle(val config: PlayAssureConfigImpl) {
    // Target bitrate in bits per second.
    @get:Synchronized @set:Synchronized
    var targetBitrate: Long = 0
    /**
     * Bitrate the response body is paced at while throttling. calculateThrottleBitrate sets it to
     * targetBitrate or one step above it, and callers pace only when the two differ.
     */
    @get:Synchronized @set:Synchronized
    var throttleBitrate: Long = 0
    /**
     * Outcome of the most recent evaluation. It chooses the log text, and the
     * MediaInitializationSectionMismatch value also routes every later segment to the mismatch
     * handler.
     */
    @get:Synchronized @set:Synchronized
    var throttleBandwidthState = ThrottleBandwidthState.ThrottleBandwidthState_TooFewSamples
    /**
     * Whether responses are currently paced. It is set when a throttle episode starts and cleared
     * after enough hits, at the top stream in Backstop mode, or when a media initialization
     * mismatch ends.
     */
    @get:Synchronized @set:Synchronized
    var throttling = false
    /**
     * Index into config.progressivePreferredVideoStreams for the stream being followed or
     * throttled. Index 0 is the floor that misses cannot step below.
     */
    @get:Synchronized @set:Synchronized
    var progressivePreferredVideoStreamIndex = 0
    /**
     * Counters for the current throttle episode, compared against
     * config.throttlePlayerRequestsRequiredForBitrateChange. Both are cleared whenever an episode
     * starts.
     */
    @get:Synchronized @set:Synchronized
    var hits: Long = 0
    /**
     * In Monitor mode, misses move the preferred stream down one index when they reach the
     * threshold.
     */
    @get:Synchronized @set:Synchronized
    var misses: Long = 0
    /**
     * Bitrate of the last media initialization section the player requested. It stays 0 until one
     * with a positive bitrate is seen, and while it is 0 no mismatch comparison is made.
     */
    @get:Synchronized @set:Synchronized
    var mediaInitializationSectionBitrate: Long = 0
    /**
     * Bitrate of the video segment that triggered or last updated a mismatch; responses are paced
     * at it while the mismatch lasts.
     */
    @get:Synchronized @set:Synchronized
    var targetBitrateForMediaInitializationSection: Long = 0
    val stepPercentage = 1.0 // The fraction of the difference between available bitrates to use as an intermediate step to target bitrate.

    /**
     * States recorded after each evaluation. Most name the branch of the hit/miss logic that ran,
     * and logUpdatedThrottleBandwidthState maps each one to a message.
     */
    enum class ThrottleBandwidthState {
        ThrottleBandwidthState_TooFewSamples,
        ThrottleBandwidthState_NormalPlayback,
        ThrottleBandwidthState_ControlLimitViolation,
        ThrottleBandwidthState_BitrateAboveMean,
        ThrottleBandwidthState_BitrateHit,
        ThrottleBandwidthState_BitrateHitWithControlLimitViolation,
        ThrottleBandwidthState_BitrateHitWithControlLimitViolationAndMissThresholdReached,
        ThrottleBandwidthState_BitrateHitThresholdReached,
        ThrottleBandwidthState_BitrateMiss,
        ThrottleBandwidthState_BitrateMissThresholdReached,
        ThrottleBandwidthState_MediaInitializationSectionMismatch
    }

    /**
     * Runs once per video segment request with that segment's bitrate. Until bitrateStatistics
     * reports its control limit threshold as reached, it only follows the player's choice. After
     * that, a bitrate above the bandwidth mean drops to a stream below the mean. While throttling,
     * reaching targetBitrate counts as a hit and anything lower as a miss. When not throttling, a
     * control limit violation starts throttling at the requested stream. The state before the call
     * is kept so the log can describe the transition.
     */
    private fun monitorAndAdjustForBitrate(bitrate: Long) {
        require(config.preferredVideoStream != null) { "Preferred Video Stream not set!" }

        val previousThrottleBandwidthState = throttleBandwidthState
        val previousPreferredVideoStream = config.preferredVideoStream!!
        val previouslyThrottling = throttling

        if (config.bitrateStatistics.controlLimitThresholdReached) {
            // The mean is compared in millions of bits per second: a request of 5,000,000 becomes
            // 5.0, so a mean of 4.2 takes the above-mean branch.
            if (config.bitrateStatistics.mean < bitrate / 1000000.0) {
                adjustForBitrateAboveMean(bitrate)
            } else {
                if (throttling) {
                    // Reaching the target counts as a hit even when the player asked for more than
                    // the throttled stream's bitrate.
                    if (bitrate >= targetBitrate) {
                        adjustForBitrateWhenThrottleTargetHit()
                    } else {
                        adjustForBitrateWhenThrottleTargetMissed()
                    }
                } else {
                    // Following the player first means a violation throttles at the stream just
                    // requested, not the previous one.
                    updatePreferredVideoStreamToNewBitrate(bitrate)
                    if (config.bitrateStatistics.controlLimitViolation(true)) {
                        throttleBandwidthState = ThrottleBandwidthState.ThrottleBandwidthState_ControlLimitViolation
                        if (config.processingMode == PlayAssureProcessingMode.Monitor) {
                            // Only Monitor mode recomputes the pace here; in other modes the
                            // throttle bitrate keeps its earlier value.
                            calculateThrottleBitrate()
                        }
                        throttling = true
                        // Counters restart and a fresh statistics snapshot begins, so hits and
                        // misses are judged only within this throttle episode.
                        hits = 0
                        misses = 0
                        config.preferredVideoStream!!.currentlyThrottled = true
                        config.playerThrottled = true
                        config.bitrateStatistics.startSnapshot()
                    } else {
                        config.preferredVideoStream!!.currentlyThrottled = false
                        config.playerThrottled = false
                        throttleBandwidthState = ThrottleBandwidthState.ThrottleBandwidthState_NormalPlayback
                    }
                }
            }
        } else {
            // Too few samples: nothing is throttled, and only the player's requested stream is
            // tracked.
            throttleBandwidthState = ThrottleBandwidthState.ThrottleBandwidthState_TooFewSamples
            updatePreferredVideoStreamToNewBitrate(bitrate)
        }

        if (config.playAssureLoggingEnabled) {
            logUpdatedThrottleBandwidthState(previousThrottleBandwidthState, previousPreferredVideoStream, previouslyThrottling, bitrate)
        }
    }

    /**
     * Builds one verbose line from the new state. It uses the values captured before the
     * evaluation to report what changed, for example the old and new normalized bitrates when a
     * miss threshold lowered the stream.
     */
    private fun logUpdatedThrottleBandwidthState(previousThrottleBandwidthState: ThrottleBandwidthState, previousPreferredVideoStream: VideoStreamBase, wasThrottling: Boolean, bitrate: Long) {
        var logMessage = ""
        when (throttleBandwidthState) {
            ThrottleBandwidthState.ThrottleBandwidthState_TooFewSamples -> logMessage = "PlayAssure bandwidth monitor: Requested bitrate: $bitrate. Control limit threshold not established, normal playback continuing."
            ThrottleBandwidthState.ThrottleBandwidthState_NormalPlayback -> logMessage = "PlayAssure bandwidth monitor: Requested bitrate: $bitrate. Normal playback continuing."
            ThrottleBandwidthState.ThrottleBandwidthState_ControlLimitViolation -> logMessage = "PlayAssure bandwidth monitor: Requested bitrate: $bitrate. Control limit violation, throttling enabled for bitrate " + config.preferredVideoStream!!.normalizedBitrate + "."
            // Three cases. If the state and stream are unchanged, throttling simply continues.
            // Otherwise, if throttling was already on, the stream was lowered. Otherwise
            // throttling has just begun.
            ThrottleBandwidthState.ThrottleBandwidthState_BitrateAboveMean -> if ((previousThrottleBandwidthState == ThrottleBandwidthState.ThrottleBandwidthState_BitrateAboveMean) && previousPreferredVideoStream == config.preferredVideoStream) {
                // The mean is multiplied by 1,000,000 so it prints in bits per second like the
                // requested bitrate.
                logMessage = "PlayAssure bandwidth monitor: Requested bitrate: $bitrate. Bandwidth mean " + config.bitrateStatistics.mean * 1000000.0 + " is still below requested bitrate, throttling will continue."
            } else if (wasThrottling) {
                logMessage = "PlayAssure bandwidth monitor: Requested bitrate: $bitrate. Bandwidth mean " + config.bitrateStatistics.mean * 1000000.0 + " is still below requested bitrate, lowering throttle bitrate from " + previousPreferredVideoStream.normalizedBitrate + " to " + config.preferredVideoStream!!.normalizedBitrate + "."
            } else {
                logMessage = "PlayAssure bandwidth monitor: Requested bitrate: $bitrate. Bandwidth mean " + config.bitrateStatistics.mean * 1000000.0 + " is below requested bitrate, throttling enabled for bitrate " + config.preferredVideoStream!!.normalizedBitrate + "."
            }
            ThrottleBandwidthState.ThrottleBandwidthState_MediaInitializationSectionMismatch -> logMessage = "PlayAssure bandwidth monitor: Requested bitrate: $bitrate. MediaInitialization Section Mismatch"
            ThrottleBandwidthState.ThrottleBandwidthState_BitrateHit -> logMessage = "PlayAssure bandwidth monitor: Requested bitrate: $bitrate. Bitrate hit recorded. Hits: $hits Misses: $misses Threshold: ${config.throttlePlayerRequestsRequiredForBitrateChange}."
            // Index 0 is the lowest stream, where adjustForBitrateWhenThrottleTargetHit does not
            // count misses, so the message differs.
            ThrottleBandwidthState.ThrottleBandwidthState_BitrateHitWithControlLimitViolation -> if (progressivePreferredVideoStreamIndex == 0) {
                logMessage = "PlayAssure bandwidth monitor: Requested bitrate: $bitrate. Bitrate hit recorded with a control limit violation, hit count reset to 0. Misses are ignored when throttling at the lowest bitrate. Hits: $hits Misses: $misses Threshold: ${config.throttlePlayerRequestsRequiredForBitrateChange}."
            } else {
                logMessage = "PlayAssure bandwidth monitor: Requested bitrate: $bitrate. Bitrate hit recorded with a control limit violation, hit count reset to 0 and miss recorded. Hits: $hits Misses: $misses Threshold: ${config.throttlePlayerRequestsRequiredForBitrateChange}."
            }
            // previousPreferredVideoStream was captured before
            // adjustForBitrateWhenThrottleTargetMissed stepped down, so the message shows both the
            // old and the new bitrate.
            ThrottleBandwidthState.ThrottleBandwidthState_BitrateHitWithControlLimitViolationAndMissThresholdReached -> logMessage = "PlayAssure bandwidth monitor: Requested bitrate: $bitrate. Bitrate hit recorded with a control limit violation but miss threshold reached. Lowering throttle bitrate from " + previousPreferredVideoStream.normalizedBitrate + " to " + config.preferredVideoStream!!.normalizedBitrate + "."
            ThrottleBandwidthState.ThrottleBandwidthState_BitrateHitThresholdReached -> logMessage = "PlayAssure bandwidth monitor: Requested bitrate: $bitrate. Request hit threshold reached, throttling disabled."
            ThrottleBandwidthState.ThrottleBandwidthState_BitrateMiss -> logMessage = "PlayAssure bandwidth monitor: Requested bitrate: $bitrate. Bitrate miss recorded. Hits: $hits Misses: $misses Threshold: ${config.throttlePlayerRequestsRequiredForBitrateChange}."
            ThrottleBandwidthState.ThrottleBandwidthState_BitrateMissThresholdReached -> logMessage = "PlayAssure bandwidth monitor: Requested bitrate: $bitrate. Request miss threshold reached, lowering throttle bitrate from " + previousPreferredVideoStream.normalizedBitrate + " to " + config.preferredVideoStream!!.normalizedBitrate + "."
        }

        Logger.v(logMessage)
    }

    /**
     * Moves the preferred stream below the bandwidth mean and shifts the currentlyThrottled mark
     * from the old stream to the new one. The throttle episode restarts only when this state is
     * newly entered or the chosen index changed. Repeated above-mean requests at the same stream
     * therefore keep the existing counters and snapshot. In Backstop mode the stream does not
     * move, but the marks and, on first entry, the state are still set.
     */
    private fun adjustForBitrateAboveMean(bitrate: Long) {
        val originalProgressivePreferredVideoStreamIndex = progressivePreferredVideoStreamIndex
        config.preferredVideoStream!!.currentlyThrottled = false
        updatePreferredVideoStreamToBelowBandwidthMean(config.bitrateStatistics.mean * 1000000.0, bitrate)
        config.preferredVideoStream!!.currentlyThrottled = true
        if ((throttleBandwidthState != ThrottleBandwidthState.ThrottleBandwidthState_BitrateAboveMean) || (originalProgressivePreferredVideoStreamIndex != progressivePreferredVideoStreamIndex)) {
            throttleBandwidthState = ThrottleBandwidthState.ThrottleBandwidthState_BitrateAboveMean
            if (config.processingMode == PlayAssureProcessingMode.Monitor) {
                calculateThrottleBitrate()
            }
            throttling = true
            hits = 0
            misses = 0
            config.playerThrottled = true
            config.bitrateStatistics.startSnapshot()
        }
    }

    /**
     * Called while throttling when the request reached targetBitrate. A hit without a control
     * limit violation counts toward lifting throttling: with a threshold of 3, the third such hit
     * since the counters were last cleared ends throttling and clears the marks. A hit with a
     * violation resets hits, starts a new snapshot, and counts as a miss except at index 0.
     */
    private fun adjustForBitrateWhenThrottleTargetHit() {
        hits++
        if (config.bitrateStatistics.controlLimitViolation(true)) {
            if (config.processingMode == PlayAssureProcessingMode.Monitor) {
                // In Monitor mode, a violation one miss short of the threshold is handled as a
                // real miss, which steps the stream down. The state is then overwritten so the log
                // reports both the hit and the drop. Example: with threshold 3 and misses at 2,
                // adjustForBitrateWhenThrottleTargetMissed raises misses to 3 and lowers the
                // index.
                if (misses == config.throttlePlayerRequestsRequiredForBitrateChange.toLong() - 1) {
                    adjustForBitrateWhenThrottleTargetMissed()
                    throttleBandwidthState = ThrottleBandwidthState.ThrottleBandwidthState_BitrateHitWithControlLimitViolationAndMissThresholdReached
                } else {
                    throttleBandwidthState = ThrottleBandwidthState.ThrottleBandwidthState_BitrateHitWithControlLimitViolation
                    hits = 0

                    // At the lowest stream misses are not counted, because
                    // adjustForBitrateWhenThrottleTargetMissed cannot step below index 0.
                    if (progressivePreferredVideoStreamIndex != 0) {
                        misses++
                    }
                }
            } else {
                throttleBandwidthState = ThrottleBandwidthState.ThrottleBandwidthState_BitrateHitWithControlLimitViolation
                hits = 0

                if (progressivePreferredVideoStreamIndex != 0) {
                    misses++
                }
            }

            config.bitrateStatistics.startSnapshot()
        } else {
            if (hits == config.throttlePlayerRequestsRequiredForBitrateChange.toLong()) {
                throttleBandwidthState = ThrottleBandwidthState.ThrottleBandwidthState_BitrateHitThresholdReached
                // With throttling cleared, throttleResponseToTargetBitrate stops pacing from the
                // next request on.
                config.preferredVideoStream!!.currentlyThrottled = false
                config.playerThrottled = false
                throttling = false
            } else {
                throttleBandwidthState = ThrottleBandwidthState.ThrottleBandwidthState_BitrateHit
            }
        }
    }

    /**
     * Counts a miss. In Monitor mode, the miss that reaches the threshold clears both counters,
     * steps the preferred stream down one index, moves the currentlyThrottled mark and recomputes
     * the throttle bitrate. Example with threshold 3 and streams at 1,000,000, 2,500,000 and
     * 5,000,000: the third miss at index 2 moves to index 1 and a target of 2,500,000. In other
     * modes misses only accumulate and the state stays BitrateMiss.
     */
    private fun adjustForBitrateWhenThrottleTargetMissed() {
        misses++
        if ((misses == config.throttlePlayerRequestsRequiredForBitrateChange.toLong()) && (config.processingMode == PlayAssureProcessingMode.Monitor)) {
            throttleBandwidthState = ThrottleBandwidthState.ThrottleBandwidthState_BitrateMissThresholdReached
            hits = 0
            misses = 0

            if (progressivePreferredVideoStreamIndex != 0) {
                config.preferredVideoStream!!.currentlyThrottled = false
                progressivePreferredVideoStreamIndex--
                config.preferredVideoStream = config.progressivePreferredVideoStreams[progressivePreferredVideoStreamIndex]
                config.preferredVideoStream!!.currentlyThrottled = true
                calculateThrottleBitrate()
            } else {
                // This should never happen but if it does, assert.
                assert(false) { "Bitrate miss cannot be recorded at the lowest available bitrate!" }
            }
        } else {
            throttleBandwidthState = ThrottleBandwidthState.ThrottleBandwidthState_BitrateMiss
        }
    }

    /**
     * Picks the highest-index stream whose normalized bitrate is strictly below bandwidthMean,
     * which the caller passes in bits per second. Example: a mean of 3,000,000 over streams at
     * 1,000,000, 2,500,000 and 5,000,000 rejects index 2 and stops at index 1. If no stream
     * qualifies, index 0 is used. config.preferredVideoStream is replaced only when the pick
     * differs, but progressivePreferredVideoStreamIndex is updated either way.
     */
    private fun updatePreferredVideoStreamToBelowBandwidthMean(bandwidthMean: Double, bitrate: Long) {
        if (config.processingMode == PlayAssureProcessingMode.Backstop) return

        if (config.playAssureLoggingEnabled) {
            Logger.v("Bandwidth mean $bandwidthMean is below requested bitrate $bitrate.")
        }

        var belowMeanPreferredVideoStream: VideoStreamBase? = null

        val streams = config.progressivePreferredVideoStreams
        for (i in streams.indices.reversed()) {
            if (streams[i].normalizedBitrate < bandwidthMean) {
                progressivePreferredVideoStreamIndex = i
                belowMeanPreferredVideoStream = streams[i]
                break
            }
        }

        if (belowMeanPreferredVideoStream == null) {
            // This should only happen if the bandwidth mean is below the lowest bitrate.  Playback will likely halt at this time.  Continue using the lowest bitrate stream and log a warning.
            Logger.w("No bitrate exists below the current bandwidth mean.  Playback likely to halt!")
            progressivePreferredVideoStreamIndex = 0
            belowMeanPreferredVideoStream = streams[0]
        }

        if (belowMeanPreferredVideoStream == config.preferredVideoStream) {
            if (config.playAssureLoggingEnabled) {
                Logger.v("Bandwidth mean is below current bitrate but preferred stream is unchanged.")
            }
        } else {
            if (config.playAssureLoggingEnabled) {
                Logger.v("Updating preferred video stream to below bandwidth mean.  Bitrate changed from ${config.preferredVideoStream!!.normalizedBitrate} to ${belowMeanPreferredVideoStream.normalizedBitrate}.")
            }
            config.preferredVideoStream = belowMeanPreferredVideoStream
        }
    }

    /**
     * Runs once from init in Backstop mode. The index comes from the position of the
     * already-configured preferred stream, and the throttle bitrate is fixed from it. If the
     * preferred stream is not in the list, the constructor throws. If it is the last entry,
     * throttling is switched off because no higher stream exists to pace from.
     */
    private fun calculateBackstopBitrates() {
        require(config.preferredVideoStream != null) { "Preferred Video Stream not set!" }

        progressivePreferredVideoStreamIndex = config.progressivePreferredVideoStreams.indexOf(config.preferredVideoStream)

        if (progressivePreferredVideoStreamIndex == -1) {
            throw IllegalArgumentException("Target bitrate $targetBitrate not found in available list of bitrates.")
        }

        calculateThrottleBitrate()
        throttling = true
        config.preferredVideoStream!!.currentlyThrottled = true

        if (progressivePreferredVideoStreamIndex == config.progressivePreferredVideoStreams.size - 1) {
            Logger.w("Target bitrate $targetBitrate is already set at the highest bitrate. Throttling is not necessary.")
            throttling = false
            config.preferredVideoStream!!.currentlyThrottled = false
        }

        if (config.playAssureLoggingEnabled) {
            if (throttling) {
                Logger.v("Setting initial throttle bitrate to $throttleBitrate to achieve target bitrate of $targetBitrate. Using ${config.throttleDataChunkCount} data chunks for socket writes.")
            }
        }
    }

    /**
     * Sets targetBitrate to the preferred stream's bitrate and paces at that plus stepPercentage
     * of the gap to the next stream. Example: preferred 2,500,000 at index 1 with 5,000,000 above
     * gives a throttle bitrate of 2,500,000 + 2,500,000 × 1.0 = 5,000,000. At the last index there
     * is no next stream, so throttleBitrate equals targetBitrate and callers skip pacing.
     */
    private fun calculateThrottleBitrate() {
        targetBitrate = config.preferredVideoStream!!.normalizedBitrate
        throttleBitrate = targetBitrate

        if (progressivePreferredVideoStreamIndex < config.progressivePreferredVideoStreams.size - 1) {
            val preferredVideoStream = config.progressivePreferredVideoStreams[progressivePreferredVideoStreamIndex]
            val nextPreferredVideoStream = config.progressivePreferredVideoStreams[progressivePreferredVideoStreamIndex + 1]
            val lowerBitrate = preferredVideoStream.normalizedBitrate
            val upperBitrate = nextPreferredVideoStream.normalizedBitrate

            // lowerBitrate is read from the list at the current index, while targetBitrate comes
            // from config.preferredVideoStream. The two agree when the index is kept in step with
            // the preferred stream.
            throttleBitrate = (targetBitrate + (upperBitrate - lowerBitrate) * stepPercentage).toLong()

            if (config.playAssureLoggingEnabled) {
                Logger.v("Throttling started. Setting throttle bitrate to $throttleBitrate to achieve target bitrate of $targetBitrate.")
            }
        } else {
            if (config.playAssureLoggingEnabled) {
                Logger.v("Throttling started. Serving highest bitrate of $targetBitrate. Bandwidth will be monitored but not restricted.")
            }
        }
    }

    /**
     * Follows the player's chosen bitrate by exact match. For a lower bitrate it searches only
     * below the current index, and for a higher one only above it. Example: at index 1
     * (2,500,000), a request for 5,000,000 checks index 2 onward. Backstop mode and an unchanged
     * bitrate return at once.
     */
    private fun updatePreferredVideoStreamToNewBitrate(bitrate: Long) {
        if ((config.processingMode == PlayAssureProcessingMode.Backstop) || (bitrate == config.preferredVideoStream!!.normalizedBitrate)) return

        var updatedPreferredVideoStream: VideoStreamBase? = null
        val streams = config.progressivePreferredVideoStreams

        if (bitrate < config.preferredVideoStream!!.normalizedBitrate) {
            for (i in progressivePreferredVideoStreamIndex - 1 downTo 0) {
                if (bitrate == streams[i].normalizedBitrate) {
                    progressivePreferredVideoStreamIndex = i
                    updatedPreferredVideoStream = streams[i]
                    break
                }
            }
        } else {
            for (i in progressivePreferredVideoStreamIndex + 1 until streams.size) {
                if (bitrate == streams[i].normalizedBitrate) {
                    progressivePreferredVideoStreamIndex = i
                    updatedPreferredVideoStream = streams[i]
                    break
                }
            }
        }

        assert(updatedPreferredVideoStream != null) { "Unable to find matching bitrate to update preferredVideoStream!" }

        if (config.playAssureLoggingEnabled) {
            Logger.v("Updating preferred video stream.  Bitrate changed from ${config.preferredVideoStream!!.normalizedBitrate} to ${updatedPreferredVideoStream!!.normalizedBitrate}.")
        }

        config.preferredVideoStream = updatedPreferredVideoStream
    }

    // Entry point to trigger throttling after the initial write of the response and adjust for segment stream bitrates.
    fun throttleResponseToSegmentStreamItemBitrate(response: PlayAssureServerResponse, segmentStreamItem: SegmentStreamItem, elapsedRequestNs: Double) {
        // The mismatch check runs first for every segment, including in Basic mode, and as a side
        // effect records the bitrate of any media initialization section request.
        if (mismatchedMediaInitializationSections(segmentStreamItem)) {
            throttleResponseToMediaInitializationSegmentBitrate(response, segmentStreamItem, elapsedRequestNs)
        } else {
            if (config.processingMode == PlayAssureProcessingMode.Basic) {
                Logger.v("PlayAssure bandwidth monitor: Normal playback continuing with Basic processing mode for segment ${segmentStreamItem.sourceUrl}")
            } else {
                // Only video segments that are not encryption keys feed the bitrate state machine;
                // other requests reuse the current pace without changing any state.
                if (segmentStreamItem.video && !segmentStreamItem.encryptionKey) {
                    throttleResponseToTargetBitrate(response = response, bitrate = segmentStreamItem.normalizedVideoStreamBitrate, elapsedRequestNs = elapsedRequestNs)
                } else {
                    // Pacing applies only when a step above the target exists. At the top stream
                    // the two bitrates are equal and the body is sent without delay.
                    if (throttling && (throttleBitrate != targetBitrate)) {
                        Logger.v("PlayAssure bandwidth monitor: Throttling non-video segment ${segmentStreamItem.sourceUrl} at bitrate $throttleBitrate")
                        throttleResponseToBitrate(response = response, bitrate = throttleBitrate, elapsedRequestNs = elapsedRequestNs)
                    } else {
                        Logger.v("PlayAssure bandwidth monitor: Normal playback continuing for non-video segment ${segmentStreamItem.sourceUrl}")
                    }
                }
            }
        }
    }

    // Updates the throttle state for the requested bitrate and throttles the response when the throttle bitrate differs from the target.
    fun throttleResponseToTargetBitrate(response: PlayAssureServerResponse, bitrate: Long, elapsedRequestNs: Double) {
        // State is updated before pacing, so this request is already paced at the throttle bitrate
        // chosen for it.
        monitorAndAdjustForBitrate(bitrate)
        if (throttling && (throttleBitrate != targetBitrate)) {
            throttleResponseToBitrate(response = response, bitrate = throttleBitrate, elapsedRequestNs = elapsedRequestNs)
        }
    }

    /**
     * Handles segments while the player's media initialization section and its video segments
     * differ in bitrate. The first call enters the mismatch state, marks the stream matching the
     * requested video bitrate as throttled, and turns throttling on. Later calls end the mismatch
     * when a new initialization section arrives or a video segment matches the recorded section.
     * They move the mark when the video bitrate changes again, and otherwise keep pacing. The body
     * is paced at targetBitrateForMediaInitializationSection, not at throttleBitrate.
     */
    fun throttleResponseToMediaInitializationSegmentBitrate(response: PlayAssureServerResponse, segmentStreamItem: SegmentStreamItem, elapsedRequestNs: Double) {
        var logMessage = ""

        if (throttleBandwidthState != ThrottleBandwidthState.ThrottleBandwidthState_MediaInitializationSectionMismatch) {
            throttleBandwidthState = ThrottleBandwidthState.ThrottleBandwidthState_MediaInitializationSectionMismatch
            // This path does not require a preferred stream; if one is set, its mark is cleared.
            config.preferredVideoStream?.apply {
                currentlyThrottled = false
            }
            targetBitrateForMediaInitializationSection = segmentStreamItem.normalizedVideoStreamBitrate
            // Streams are looked up by exact normalized bitrate. With no match only an error is
            // logged, and throttling still starts.
            val throttledStreamIndex = config.progressivePreferredVideoStreams.indexOfFirst { it.normalizedBitrate == targetBitrateForMediaInitializationSection }
            if (throttledStreamIndex == -1) {
                Logger.e("No video stream found with matching bitrate of $targetBitrateForMediaInitializationSection")
            } else {
                config.progressivePreferredVideoStreams[throttledStreamIndex].currentlyThrottled = true
            }
            throttling = true
            config.playerThrottled = true

            logMessage = "PlayAssure bandwidth monitor: Requested bitrate: ${segmentStreamItem.normalizedVideoStreamBitrate}. " +
                    "Media initialization bitrate $mediaInitializationSectionBitrate does not match. Throttling enabled."
        } else {
            if (segmentStreamItem.mediaInitializationSection) {
                // A newly requested media initialization section ends the mismatch and normal playback resumes.
                throttling = false
                // The new section's bitrate becomes the reference for later mismatch checks.
                mediaInitializationSectionBitrate = segmentStreamItem.normalizedVideoStreamBitrate

                logMessage = "PlayAssure bandwidth monitor: Requested bitrate: ${segmentStreamItem.normalizedVideoStreamBitrate}. Media initialization section requested. Normal playback continuing."
            } else if (segmentStreamItem.video && !segmentStreamItem.encryptionKey) {
                // Full video segment: it may match the media initialization section, or be at another bitrate than the one currently throttled, in which case the throttled stream is updated.
                if (segmentStreamItem.normalizedVideoStreamBitrate == mediaInitializationSectionBitrate) {
                    throttling = false
                    logMessage = "PlayAssure bandwidth monitor: Requested bitrate: ${segmentStreamItem.normalizedVideoStreamBitrate}. " +
                            "Media initialization section matches requested bitrate. Normal playback continuing."
                } else if (segmentStreamItem.normalizedVideoStreamBitrate != targetBitrateForMediaInitializationSection) {
                    // The mark follows the player: it is cleared on the stream at the old target
                    // bitrate, then set on the stream at the new one.
                    val previousIndex = config.progressivePreferredVideoStreams.indexOfFirst { it.normalizedBitrate == targetBitrateForMediaInitializationSection }
                    if (previousIndex == -1) {
                        Logger.e("No video stream found with matching bitrate of $targetBitrateForMediaInitializationSection")
                    } else {
                        config.progressivePreferredVideoStreams[previousIndex].currentlyThrottled = false
                    }
                    targetBitrateForMediaInitializationSection = segmentStreamItem.normalizedVideoStreamBitrate
                    val newIndex = config.progressivePreferredVideoStreams.indexOfFirst { it.normalizedBitrate == targetBitrateForMediaInitializationSection }
                    if (newIndex == -1) {
                        Logger.e("No video stream found with matching bitrate of $targetBitrateForMediaInitializationSection")
                    } else {
                        config.progressivePreferredVideoStreams[newIndex].currentlyThrottled = true
                    }

                    logMessage = "PlayAssure bandwidth monitor: Requested bitrate: ${segmentStreamItem.normalizedVideoStreamBitrate}. " +
                            "Media initialization bitrate $mediaInitializationSectionBitrate still does not match. Throttling will continue at updated bitrate."
                } else {
                    logMessage = "PlayAssure bandwidth monitor: Requested bitrate: ${segmentStreamItem.normalizedVideoStreamBitrate}. " +
                            "Media initialization bitrate $mediaInitializationSectionBitrate still does not match. Throttling will continue at previous bitrate."
                }
            } else {
                // Non-video requests log directly here. Throttling stays on, so the body is still
                // paced at targetBitrateForMediaInitializationSection.
                Logger.v("PlayAssure bandwidth monitor: Media initialization bitrate $mediaInitializationSectionBitrate still does not match. Throttling non-video segment ${segmentStreamItem.sourceUrl} at bitrate $throttleBitrate")
            }
        }
        Logger.v(logMessage)

        // Leaving the mismatch resets the state to NormalPlayback, so
        // mismatchedMediaInitializationSections evaluates the next segment afresh. It also clears
        // the throttled mark.
        if (!throttling) {
            throttleBandwidthState = ThrottleBandwidthState.ThrottleBandwidthState_NormalPlayback
            config.playerThrottled = false
            val throttledStreamIndex = config.progressivePreferredVideoStreams.indexOfFirst { it.normalizedBitrate == targetBitrateForMediaInitializationSection }
            if (throttledStreamIndex == -1) {
                Logger.e("No video stream found with matching bitrate of $targetBitrateForMediaInitializationSection")
                return
            }
            config.progressivePreferredVideoStreams[throttledStreamIndex].currentlyThrottled = false
            return
        }

        // Example: a 2,000,000-byte segment at a target of 4,000,000 bits per second is stretched
        // to 4 seconds in total.
        throttleResponseToBitrate(response = response, bitrate = targetBitrateForMediaInitializationSection, elapsedRequestNs = elapsedRequestNs)
    }

    // Throttles the response as if the stream at streamIndex were the best fit for the current bandwidth.
    fun forceThrottleResponseUsingStreamIndex(response: PlayAssureServerResponse, streamIndex: Int, elapsedRequestNs: Double) {
        // Only indices with a stream above them qualify; for the last index or an out-of-range
        // value nothing is paced. No throttle state is read or changed.
        if ((streamIndex >= 0) && (streamIndex < config.progressivePreferredVideoStreams.size - 1)) {
            val preferredVideoStream = config.progressivePreferredVideoStreams[streamIndex]
            val nextPreferredVideoStream = config.progressivePreferredVideoStreams[streamIndex + 1]
            val lowerBitrate = preferredVideoStream.normalizedBitrate
            val upperBitrate = nextPreferredVideoStream.normalizedBitrate
            // With stepPercentage at 1.0 this equals upperBitrate: index 0 over streams at
            // 1,000,000 and 2,500,000 simulates 2,500,000.
            val bitrateToSimulate = (lowerBitrate + (upperBitrate - lowerBitrate) * stepPercentage).toLong()

            throttleResponseToBitrate(response = response, bitrate = bitrateToSimulate, elapsedRequestNs = elapsedRequestNs)
        }
    }

    /**
     * Spreads the body over config.throttleDataChunkCount timed writes so its total delivery time
     * matches the given bitrate, counting time already spent on the request.
     */
    private fun throttleResponseToBitrate(response: PlayAssureServerResponse, bitrate: Long, elapsedRequestNs: Double) {
        val totalThrottleBodySize = response.continuousBodyExpectedSize + (response.continuousBodyExpectedSize % config.throttleDataChunkCount)
        // Bytes × 8 ÷ bits per second gives seconds, which are converted to nanoseconds before the
        // elapsed time is subtracted. Example: 1,000,000 bytes at 4,000,000 bps is 2e9 ns; with
        // 5e8 ns elapsed, 1.5e9 ns remain, split evenly across the chunks.
        val throttleExecutionTimeNs = ((response.continuousBodyExpectedSize * 8.0 / bitrate) * 1e9) - elapsedRequestNs

        // If the request already took at least as long as the target duration, no delay is added
        // and throttleBody is not called.
        if (throttleExecutionTimeNs > 0.0) {
            response.throttleBody(totalThrottleBodySize / config.throttleDataChunkCount, (throttleExecutionTimeNs / config.throttleDataChunkCount).toLong(), TimeUnit.NANOSECONDS)
        }
    }

    /**
     * Decides whether a segment belongs to a media initialization mismatch. Once the mismatch
     * state is set, every segment counts as mismatched until
     * throttleResponseToMediaInitializationSegmentBitrate resets it. An initialization section
     * with a positive bitrate is recorded and is never itself a mismatch. A video segment is
     * compared only after a section bitrate has been recorded, since 0 means none has been seen.
     */
    private fun mismatchedMediaInitializationSections(segmentStreamItem: SegmentStreamItem): Boolean {
        var mismatch = false

        if (throttleBandwidthState == ThrottleBandwidthState.ThrottleBandwidthState_MediaInitializationSectionMismatch) {
            // Assume a mismatch if one already exists.
            mismatch = true
        } else if (segmentStreamItem.mediaInitializationSection && segmentStreamItem.normalizedVideoStreamBitrate > 0) {
            // Check to see if the requested segment is actually a media initialization section.  If it is, set the class bitrate to be equal to that initialization section.
            mediaInitializationSectionBitrate = segmentStreamItem.normalizedVideoStreamBitrate
            Logger.v("Media Initialization Section set at bitrate ${segmentStreamItem.normalizedVideoStreamBitrate}")
        } else if (segmentStreamItem.video && !segmentStreamItem.encryptionKey && (mediaInitializationSectionBitrate > 0)) {
            // Compare the class media initialization section bitrate to what is being requested.  If a mismatch occurs, set the flag to enable throttling for non video requests.
            mismatch = mediaInitializationSectionBitrate != segmentStreamItem.normalizedVideoStreamBitrate

            if (mismatch) {
                Logger.v("Media Initialization Section mismatch. Bitrate was $mediaInitializationSectionBitrate, request is ${segmentStreamItem.normalizedVideoStreamBitrate}")
            }
        }

        return mismatch
    }

    /**
     * Backstop mode fixes its throttle bitrates once at construction, so
     * config.preferredVideoStream and progressivePreferredVideoStreams must already be set. A
     * missing or unlisted preferred stream makes the constructor throw.
     */
    init {
        if (config.processingMode == PlayAssureProcessingMode.Backstop) {
            calculateBackstopBitrates()
        }
    }
}
