package com.briridor.playassure

import com.briridor.common.Common
import com.briridor.common.data.ServerSettings
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemProcessingStatus
import com.briridor.common.utility.Logger
import com.briridor.playassure.internal.cache.CacheProcessingControl
import com.briridor.playassure.internal.download.BaseDownloader
import com.briridor.playassure.internal.manifeststream.HlsInlineVideoStreamItem
import com.briridor.playassure.internal.manifeststream.ParentStreamItem
import com.briridor.playassure.internal.manifeststream.SegmentBaseStreamItem
import com.briridor.playassure.internal.manifeststream.SegmentStreamItem
import com.briridor.playassure.internal.manifeststream.StreamItem
import com.briridor.playassure.internal.manifeststream.SubtitleStreamItem
import com.briridor.playassure.internal.manifeststream.VideoStreamBase
import com.briridor.playassure.internal.stats.PlayAssureBitrateStatistics
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.min
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.withContext

class PlayAssureConfigImpl(
    override val playAssureObserver: PlayAssureStatus,
    val processingModePlaceHolder: PlayAssureProcessingMode?,

    // Throughput Limiter
    /**
     * Target bitrate for PlayAssure to aim to run \ monitor \ throttle video streams within.
     * Only applies when parsing multi-bitrate (adaptive bitrate) manifests.
     *
     * A value above 0 switches processing to Backstop mode with the preferred video stream
     * selected by closeness to this bitrate.
     */
    override val targetBitrate: Long,
    /**
     * Length of lookahead buffer, in segments. Only applies when parsing multi-bitrate
     * (adaptive bitrate) manifests.
     */
    override val lookAheadSegmentCount: Int,
    /**
     * PlayAssure will not read-ahead until the player requests at least this segment number.
     */
    override val minimumStartingIndex: Int,
    val lookAheadMaximumVideoSegmentDownloadCountPlaceHolder: Int?,
    val lookAheadBackupVideoLevelPlaceHolder: Int?,
    val playerBackupVideoLevelPlaceHolder: Int?,
    /**
     * Position to resume lookAhead when it needs to be canceled. If true, then lookAhead should resume at
     * the player position. If false, then lookAhead should resume at first segment uncached from start.
     */
    override val lookAheadBehindPlayer: Boolean,
    val requiredCacheMbpsPlaceHolder: Double,
    /**
     * The minimum number of active requests against the web server before PlayAssure starts waiting for completion of it's manifest processing
     * and segment wrapping.
     */
    override val minimumActiveRequestThreshold: Int,
    /**
     * The minimum idle socket threshold of the player before PlayAssure starts waiting for completion of it's manifest processing
     * and segment wrapping.
     */
    override val minimumWebServerIdleThreshold: Int,
    override val headroom: Int, // The amount of server capacity PlayAssure will leave available to the player
    override val cacheHigherPlayerRequests: Boolean,
    var playAssureLoggingEnabled: Boolean = true,
    var lowestBitrateEnabled: Boolean = false,
    var throttleMinimumObservationCount: Int = 30,
    var throttlePlayerRequestsRequiredForBitrateChange: Int = 5,
    var mirrorSource: Boolean = true
) : PlayAssureConfig {
    /**
     * A null mode defaults to Monitor and can later be replaced by the server setting.
     */
    override var processingMode = processingModePlaceHolder ?: PlayAssureProcessingMode.Monitor
    /**
     * The maximum number of video segments PlayAssure is allowed to download to the cache.
     * Once this has been reached, PlayAssure will do parsing and analysis work, but not download any new segments
     * to the cache.
     */
    override var lookAheadMaximumVideoSegmentDownloadCount = lookAheadMaximumVideoSegmentDownloadCountPlaceHolder
        ?: Int.MAX_VALUE
    override var lookAheadBackupVideoLevel = lookAheadBackupVideoLevelPlaceHolder ?: 0
    override var playerBackupVideoLevel = playerBackupVideoLevelPlaceHolder ?: 0
    override var requiredCacheMbps = requiredCacheMbpsPlaceHolder
        get() {
            // -1.0 means unset. Falls back to the last requested stream's normalized bitrate in
            // Mbps, for example 3,000,000 gives 3.0, or to 1.5 when the bitrate is Long.MAX_VALUE
            // or no stream was requested.
            return if (field == -1.0) {
                // Not configured: use the bitrate of the last requested video stream, otherwise 1.5 Mbps
                this.lastRequestedVideoStream?.let {
                    if (it.normalizedBitrate != Long.MAX_VALUE) {
                        it.normalizedBitrate / 1000000.0
                    } else {
                        1.5
                    }
                } ?: 1.5
            } else
                field
        }
    /**
     * The maximum length of time PlayAssure will wait for completion of it's main manifest processing
     * before polling for completion.
     */
    val maximumParsingWaitForCompletion = 1.5
    /**
     * Number of data chunks used while throttling.
     */
    val throttleDataChunkCount = 2

    override val mode: String
        get() {
            return when (processingMode) {
                PlayAssureProcessingMode.Basic -> "Basic"
                PlayAssureProcessingMode.Monitor -> "Monitor"
                PlayAssureProcessingMode.Backstop -> "Backstop"
            }
        }

    /** The start time, in ms, of the main manifest processing, used to compute download bandwidth.
     */
    internal var startProcessing = 0L

    /** The finish time of the main manifest processing. It is -1 until processing of all streams is complete.
     */
    internal var finishProcessing = -1L

    /**
     * Description: A flag indicating the preferred bitrate to use for caching segments
     */
    @get:Synchronized
    internal var preferredBitrateSelectionMethod = PlayAssurePreferredBitrateSelectionMethod.Lowest

    // bandwidth measurement helper class, items below are used to report
    internal val bitrateStatistics: PlayAssureBitrateStatistics // Initialised below
    /**
     * Changes only through updateDownloadCacheByteCount, and drops when lower bitrate copies are
     * removed.
     */
    @get:Synchronized
    var downloadCacheBytes = 0L
        private set

    // Number of read-ahead segments downloaded. Reaching the configured maximum
    // flags lookAheadMaximumVideoSegmentDownloadCountReached.
    @set:Synchronized
    @get:Synchronized
    internal var lookAheadSegmentDownloadCount = 0
        set(value) {
            field = value
            // The reached flag is recomputed only when the count is set, and only on an exact
            // match with the maximum. A server change to the maximum is not reflected until the
            // count next changes, except for 0 and Int.MAX_VALUE, which the getter handles
            // directly.
            lookAheadMaximumVideoSegmentDownloadCountReached = field == lookAheadMaximumVideoSegmentDownloadCount
        }

    private var encryptionKeysDiffer = false

    // The first inline video stream registered
    private var defaultStream: VideoStreamBase? = null

    // state tracking properties

    // playerThrottled signals if the PlayAssure is actively throttling player requests
    private var _playerThrottled = false
    @get:Synchronized
    @set:Synchronized
    internal var playerThrottled: Boolean
        get() = _playerThrottled
        set(value) {
            // The observer is notified only on an actual change.
            if (value != _playerThrottled) {
                _playerThrottled = value
                playAssureObserver.reportPlaybackThrottled(value)
            }
        }


    // cacheThrottled signals if downloads to the cache are currently suspended.
    private var cacheThrottled = false
    // Number of times we started, or stopped, caching
    @get:Synchronized
    @set:Synchronized
    internal var cacheReactions = 0

    // The time, in ms, we spent suspending cache downloads
    @get:Synchronized
    @set:Synchronized
    internal var cacheSuspensionDuration = 0.0

    // The time, in ms, we spent on resuming cache downloads
    @get:Synchronized
    @set:Synchronized
    internal var cacheResumptionDuration = 0.0

    // Average number of seconds cache downloads were suspended for
    var averageCacheSuspensionDuration = 0.0
        get() {
            // Converts the ms total to seconds per reaction. For example, 4000 ms over 2 reactions
            // gives 2.0 seconds.
            return if (cacheReactions > 0) cacheSuspensionDuration/1000.0/cacheReactions else 0.0
        }

    // true for HLS content, false for DASH
    var isHls = true
    var mpdDuration = 0L
    // Average number of seconds cache downloads were resumed for
    var averageCacheResumptionDuration = 0.0
        get() {
            // While the cache is currently suspended, one fewer reaction is divided into the
            // resumption total. A denominator of 0 or less yields 0. For example, 6000 ms over 3
            // reactions gives 2.0 seconds.
            val denom = if (cacheThrottled) cacheReactions-1 else cacheReactions
            return if (denom > 0) cacheResumptionDuration/1000.0/denom else 0.0
        }
    // Start time, in ms, of the current cache suspension or resumption period, -1 if not started
    @get:Synchronized
    @set:Synchronized
    internal var cacheReactionTimer = -1L


    private var networkPingForBandwidthStarted: Boolean = false


    // A maximum of 0 means never read ahead, Int.MAX_VALUE means there is no limit
    @get:Synchronized
    @set:Synchronized
    internal var lookAheadMaximumVideoSegmentDownloadCountReached = false
        get() = when(lookAheadMaximumVideoSegmentDownloadCount) {
            // 0 always reports reached, so read-ahead never runs. Int.MAX_VALUE never reports
            // reached. Any other maximum uses the stored flag.
            0 -> { true }
            Int.MAX_VALUE -> { false }
            else -> { field }
        }

    private var queuesSuspended = false

    // HashTable of streamItems added with uuid as the key
    private val streamItemDictionary : MutableMap<String, StreamItem> = mutableMapOf()
    // List of video bitrates found in the main manifest
    internal val videoStreams : MutableSet<VideoStreamBase> = mutableSetOf()
    // List of audio streams found in the the main manifest
    internal val audioStreams : MutableSet<StreamItem> = mutableSetOf()
    // List of subtitle streams found in the the main manifest
    internal val subtitleStreams : MutableSet<StreamItem> = mutableSetOf()

    // Preferred bitrate \ renditions to cache segments for.
    // The list is sorted from lowest bitrate to highest
    internal var progressivePreferredVideoStreams = listOf<VideoStreamBase>()
    // Preferred bitrate \ rendition to cache segments for, by CODECS
    internal var preferredStreamForCacheByCodecsLookup = mapOf<String, VideoStreamBase>()
    private var _preferredVideoStream: VideoStreamBase? = null
    internal var lastRequestedVideoStream : VideoStreamBase? = null

    // flag indicating whether the network connection has been deemed unacceptable
    var networkUnacceptable = false

    // flag indicating whether downloads to the cache are disabled
    var disableCacheDownloads = false

    // flag indicating whether cache requests are disabled
    var disableCacheRequests = false

    // the instance id of the cacheInterface, used to generate segments with the correct instance id
    var cacheInstanceId: String? = null

    // hash of the manifest
    internal var manifestHash: String = "unknown"

    // Per segment index, the 1-based index of the progressive preferred stream the segment
    // was cached from, 0 if not yet cached.
    internal var cachedSegments = mutableListOf<Int>()
    private var cachedSegmentsCount = 0


    // The last video SegmentStreamItem that was requested
    @get:Synchronized
    @set:Synchronized
    internal var lastVideoSegmentRequested: SegmentStreamItem? = null

    // The last audio SegmentStreamItem that was requested
    @get:Synchronized
    @set:Synchronized
    internal var lastAudioSegmentRequested: SegmentStreamItem? = null

    // The last CC \ other SegmentStreamItem that was requested
    @get:Synchronized
    @set:Synchronized
    internal var lastOtherSegmentRequested: SegmentStreamItem? = null

    // coroutine dispatcher \ executor used for main processing
    private val dispatcher : CoroutineDispatcher = Dispatchers.Default

    // Represents the coroutine job and state flags used for processing on video streams\bitrates.
    var videoStreamCacheProcessingControl : CacheProcessingControl = CacheProcessingControl("Video Stream")
    // Represents the coroutine job and state flags used for processing on audio streams.
    var audioStreamCacheProcessingControl : CacheProcessingControl = CacheProcessingControl("Audio Stream")
    // Represents the coroutine job and state flags used for processing on subtitle\CC streams.
    var otherStreamCacheProcessingControl : CacheProcessingControl = CacheProcessingControl("Subtitle\\CC\\Other Stream")

    // Initialise processing mode based on initial config values
    init{
        // Sets the shared SDK debug logging flag from this instance.
        Common.SDK_LOGCONFIG_DEBUG_BUILD = playAssureLoggingEnabled
        bitrateStatistics = PlayAssureBitrateStatistics(throttleMinimumObservationCount, playAssureLoggingEnabled)

        // A positive target overrides any supplied mode with Backstop. This runs before the check
        // below, so lowestBitrateEnabled is then cleared too.
        if (targetBitrate > 0) {
            processingMode = PlayAssureProcessingMode.Backstop
            preferredBitrateSelectionMethod = PlayAssurePreferredBitrateSelectionMethod.Target
        }

        // Lowest-bitrate caching is only kept in Basic mode.
        if (processingMode != PlayAssureProcessingMode.Basic) {
            lowestBitrateEnabled = false
        }
    }

    // Channel of stream operations, processed in order by a coroutine started on first use.
    internal val streamManagementChannel : Channel<() -> Unit> by lazy {
        // The channel has no buffer, so each sender suspends until the consumer takes its
        // operation. The consumer reads this property again from another coroutine and gets the
        // same instance once initialization finishes.
        Channel<() -> Unit>().also {
            startStreamManagementChannel()
        }
    }

    internal val processingRequiresThrottling: Boolean
        get() {
            return processingMode == PlayAssureProcessingMode.Monitor ||
                    processingMode == PlayAssureProcessingMode.Backstop
        }

    // Set properties from server config, if allowed
    fun setServerConfigValues(settings: ServerSettings) {
        // Each setting here is overridden only when the constructor value was null, so values
        // supplied in code win.
        if (processingModePlaceHolder == null) {
            // Only applied when no mode was passed in. An out-of-range server index throws.
            processingMode = PlayAssureProcessingMode.values()[settings.getPlayAssureProcessingMode()]
        }

        if (lookAheadMaximumVideoSegmentDownloadCountPlaceHolder == null) {
            // A server value of 0 disables read-ahead, and Int.MAX_VALUE removes the limit.
            lookAheadMaximumVideoSegmentDownloadCount = settings.getLookAheadMaxSegmentCount()
        }

        if (lookAheadBackupVideoLevelPlaceHolder == null) {
            lookAheadBackupVideoLevel = settings.getLookAheadBackupLevel()
        }

        if (playerBackupVideoLevelPlaceHolder == null) {
            playerBackupVideoLevel = settings.getPlayerBackupLevel()
        }


        Logger.v("After setting server values, current PlayAssure configuration:\n$this")
    }


    override fun toString(): String {
        val sb = StringBuilder()
        sb.appendLine("playAssureLoggingEnabled: $playAssureLoggingEnabled")
        sb.appendLine("processingMode: $mode")
        sb.appendLine("lowestBitrateEnabled: $lowestBitrateEnabled")
        sb.appendLine("targetBitrate: $targetBitrate")

        sb.appendLine("lookAheadSegmentCount: $lookAheadSegmentCount")
        sb.appendLine("minimumStartingIndex: $minimumStartingIndex")
        sb.appendLine("lookAheadMaximumVideoSegmentDownloadCount: $lookAheadMaximumVideoSegmentDownloadCount")
        sb.appendLine("lookAheadBackupVideoLevel: $lookAheadBackupVideoLevel")
        sb.appendLine("playerBackupVideoLevel: $playerBackupVideoLevel")


        sb.appendLine("lookAheadBehindPlayer: $lookAheadBehindPlayer")
        sb.appendLine("requiredCacheMbps: $requiredCacheMbps")
        sb.appendLine("minimumActiveRequestThreshold: $minimumActiveRequestThreshold")
        sb.appendLine("minimumWebServerIdleThreshold: $minimumWebServerIdleThreshold")

        sb.appendLine("throttleMinimumObservationCount: $throttleMinimumObservationCount")
        sb.appendLine("throttlePlayerRequestsRequiredForBitrateChange: $throttlePlayerRequestsRequiredForBitrateChange")

        sb.appendLine("headroom: $headroom")
        sb.appendLine("mirrorSource: $mirrorSource")
        sb.appendLine("cacheHigherPlayerRequests: $cacheHigherPlayerRequests")
        return sb.toString()
    }

    // Updates whether cache downloads are suspended and tracks the time spent in each state
    @Synchronized
    private fun setCacheThrottled(value: Boolean){
        if(value != cacheThrottled) {
            // A timer of -1 means no period has been timed yet. The first change only starts the
            // timer and is not counted as a reaction.
            if(cacheReactionTimer != -1L) { // There should always be a timer running when the status is changed
                val duration = System.currentTimeMillis() - cacheReactionTimer
                cacheReactions++
                if (cacheThrottled) { // cache was previously suspended so add duration to suspension time
                    cacheSuspensionDuration += duration
                    if (playAssureLoggingEnabled) {
                        Logger.v("Stopped timer to track cache suspension. Current mean is ${String.format("%.3f", bitrateStatistics.mean)}.")
                    }
                } else {    // cache was previously resumed so add duration to resumption time
                    cacheResumptionDuration += duration
                    if (playAssureLoggingEnabled) {
                        Logger.v("Stopped timer to track cache resumption. Current mean is ${String.format("%.3f", bitrateStatistics.mean)}.")
                    }
                }
            } else if(cacheSuspensionDuration != 0.0 || cacheResumptionDuration != 0.0 || cacheThrottled) {
                Logger.w("Expected cache reaction timer to be running!")
            }
            cacheThrottled = value
            // Starts timing the new state. The next change adds the elapsed time to the total for
            // this state.
            cacheReactionTimer = System.currentTimeMillis()
        }
    }

    // Returns the preferred videoStream
    internal var preferredVideoStream: VideoStreamBase? get() {
        // Local copy, so a concurrent update cannot change the stream between the null check and
        // its use.
        val lastRequestedVideo = this.lastRequestedVideoStream   // Cache as stable
        // If Monitor or Backstop use the selected preferred stream
        return if (processingRequiresThrottling) {
            if (_preferredVideoStream == null) {
                Logger.e("Preferred active bitrate is not set")
            }
            _preferredVideoStream
        }
        // If lowest bitrate is enabled, find the preferred stream for the active codecs or return null
        else if (lowestBitrateEnabled && lastRequestedVideo != null) {
            // Looks up the preferred stream by the CODECS of the last requested stream. Returns
            // null when the sub-manifest has no parsed segments.
            var videoStream = preferredStreamForCacheByCodecsLookup[lastRequestedVideo.codecs]
            if (videoStream == null) {
                Logger.e("Preferred active bitrate is not set")
            } else if (videoStream.segments.size == 0) {
                Logger.e("No segments found for Preferred active bitrate stream. It is likely the sub-manifest has not been parsed")
                videoStream = null
            }
            videoStream
        } else {
            null
        }
    }

    /**
     * Also used with null when reverting to Basic. Any value cancels all three cache jobs.
     */
    set(value) {
        _preferredVideoStream = value

        // Cancel the cache processing jobs so segments of the previous preferred
        // bitrate are not allowed to finish.
        cancelCacheProcessingJobs(CacheProcessingControl.CancellationReason.NEW_BITRATE)
    }


    val usePreferredBitrate: Boolean
        get (){
            // encryptionKeysDiffer is only ever set to true here. Once any stream's key differs
            // from its CODECS-preferred stream, lowest-bitrate preference stays off for this
            // instance.
            if (lowestBitrateEnabled && preferredStreamForCacheByCodecsLookup.isNotEmpty()) {
                // Check if the encryption key of each stream matches the key of the
                // preferred stream with the same CODECS
                videoStreams.forEach {
                    val videoStream = preferredStreamForCacheByCodecsLookup[it.codecs]
                    if(videoStream != null && videoStream.encryptionKeyHash != it.encryptionKeyHash) {
                        encryptionKeysDiffer = true
                    }
                }
            }
            // Monitor and Backstop always use the preferred bitrate, whatever the key check found.
            return (lowestBitrateEnabled && !encryptionKeysDiffer) || processingRequiresThrottling
        }

    // return segment at index \ sequence from the preferred bitrates
    @Throws(IndexOutOfBoundsException::class)
    internal fun segmentForPreferredBitrate(index: Int, mustExist: Boolean = false): SegmentStreamItem? {
        val result: SegmentStreamItem?
        if (!usePreferredBitrate)
            return null
        val videoStream = preferredVideoStream ?: return null
        result = if (videoStream.segments.isEmpty()) {
            null
        } else {
            // index is 1-based here. 0, or a value above the segment count, throws
            // IndexOutOfBoundsException. cacheInstanceId must be set before this is called.
            val segment = videoStream.segments[index - 1]
            val segStreamItem = SegmentStreamItem(segment, videoStream.manifestType, videoStream, cacheInstanceId!!)
            if (mustExist) {
                if (segStreamItem.cachedLocally) {
                    segStreamItem.downloaded = true   // This could be out of date but we check again in the caller
                    segStreamItem
                } else
                    null
            } else // if !mustExist we just return the requested item here and worry about the contents later
                segStreamItem
        }
        return result
    }

    fun cancelCacheProcessingJobs(cancellationReason: CacheProcessingControl.CancellationReason) {
        videoStreamCacheProcessingControl.cancelJob(cancellationReason)
        audioStreamCacheProcessingControl.cancelJob(cancellationReason)
        otherStreamCacheProcessingControl.cancelJob(cancellationReason)
    }

    fun startProcessing() {
        // Reset processing jobs that are no longer active
        videoStreamCacheProcessingControl.job.let {
            if (it == null || !it.isActive)
                videoStreamCacheProcessingControl.job = null
        }
        audioStreamCacheProcessingControl.job.let {
            if (it == null || !it.isActive)
                audioStreamCacheProcessingControl.job = null
        }
        otherStreamCacheProcessingControl.job.let {
            if (it == null || !it.isActive)
                otherStreamCacheProcessingControl.job = null
        }
    }

    fun stopProcessing() {
        // Uses ACTIVE_REQUESTS as the reason, unlike the NEW_BITRATE cancellation on a preferred
        // stream change.
        cancelCacheProcessingJobs(CacheProcessingControl.CancellationReason.ACTIVE_REQUESTS)
    }


    // A utility to determine whether read-ahead should be continued
    internal fun continueReadAheadProcessing(downloader: BaseDownloader): Boolean {
        return continueReadAheadProcessing(downloader, null)
    }

    /**
     * Synchronized so only one caller can see the ping flag unset and start a bandwidth ping.
     */
    @Synchronized
    /**
     * Determines whether read-ahead processing should continue.
     *
     * @param downloader the downloader used to ping the network for bandwidth while the cache is throttled.
     */
    internal fun continueReadAheadProcessing(downloader: BaseDownloader, segmentStreamItem: SegmentStreamItem?): Boolean {
        val continueReadAhead: Boolean
        var logMessage = ""
        if (cacheThrottled) {
            continueReadAhead = false
            if (playAssureLoggingEnabled) {
                logMessage = segmentStreamItem?.let {
                    "Reading-ahead is currently disabled for reportItem: $it, player is being throttled."
                } ?: run {
                    "Reading-ahead is currently disabled, player is being throttled."
                }
            }

            // check if we have already started a ping to determine available bandwidth
            if (!networkPingForBandwidthStarted) {
                networkPingForBandwidthStarted = true
                // Runs outside the lock on its own IO scope, and clears the flag itself when done.
                CoroutineScope(Dispatchers.IO).launch {
                    pingNetworkForBandwidth(downloader)
                }
            }
        } else if (disableCacheDownloads) {
            continueReadAhead = false
            if (playAssureLoggingEnabled) {
                logMessage = segmentStreamItem?.let {
                    "Reading-ahead is currently disabled for reportItem: $it, cache downloads are disabled."
                } ?: run {
                    "Reading-ahead is currently disabled, cache downloads are disabled."
                }
            }
        } else if (this.lookAheadMaximumVideoSegmentDownloadCountReached) {
            continueReadAhead = false
            if (playAssureLoggingEnabled) {
                logMessage = segmentStreamItem?.let {
                    "Reading-ahead is currently disabled for reportItem: $it, maximum reading-ahead segment download count" +
                            " of $lookAheadMaximumVideoSegmentDownloadCount has been reached."
                } ?: run {
                    "Reading-ahead is currently disabled, maximum reading-ahead segment download count" +
                            " of $lookAheadMaximumVideoSegmentDownloadCount has been reached."
                }
            }
        } else {
            continueReadAhead = true
        }

        if (!continueReadAhead && playAssureLoggingEnabled) {
            Logger.v(logMessage)
        }

        return continueReadAhead
    }

    internal fun updateSegmentsCached(index: Int) {
        if (cachedSegments.size == 0 && videoStreams.size > 0) {
            // Sized once from the first registered video stream's segment count. mutableSetOf
            // keeps insertion order. Here index is 0-based, unlike segmentForPreferredBitrate.
            cachedSegments = MutableList(videoStreams.first().segments.size) { 0 }
        }

        var cachedSegmentStreamIndex = 1
        if (progressivePreferredVideoStreams.size > 0) {
            /* Reverse over the sorted list to check if the segment has downloaded */
            cachedSegmentStreamIndex = progressivePreferredVideoStreams.size
            // Walks from the highest bitrate down, skipping streams whose segment size is 0 or
            // negative (not downloaded, or replaced by a higher bitrate). With sizes [500, 800, 0]
            // the result is 2, the 1-based position of the highest stream holding the segment.
            for(videoStream in progressivePreferredVideoStreams.asReversed()) {
                if(videoStream.segments[index].fileSize <= 0)
                    cachedSegmentStreamIndex--
                else
                    break
            }
        }

        // Counts a slot only the first time it becomes non-zero, so re-caching a segment does not
        // inflate cachedSegmentsCount.
        if (cachedSegments[index] == 0) {
            cachedSegmentsCount++
        }

        cachedSegments[index] = cachedSegmentStreamIndex

        // Once every slot is filled, the lowest stream position across all segments is marked. For
        // example, [3, 2, 3] marks progressivePreferredVideoStreams[1].
        if (cachedSegments.size == cachedSegmentsCount) {

            // All indexes downloaded. Get lowest stream to indicate that not all streams were downloaded
            cachedSegmentStreamIndex = progressivePreferredVideoStreams.size
            for (indexVal in cachedSegments) {
                if (indexVal > 0) {
                    // Record lowest stream index
                    cachedSegmentStreamIndex = min(cachedSegmentStreamIndex, indexVal)
                } else {
                    Logger.e("Expected cached segment list value to be non-zero!")
                    return
                }
            }
            // Converts the 1-based stream position back to a list index.
            progressivePreferredVideoStreams[cachedSegmentStreamIndex-1].processingStatus =
                StreamItemProcessingStatus.AllSegmentsWithSomeAlternativeSegmentsDownloaded
        }
    }

    // Once enough bitrate observations exist, suspend or resume cache downloads
    internal fun updateCacheStatus() {
        // No suspend or resume decision is made until the statistics have enough observations.
        if (bitrateStatistics.controlLimitThresholdReached) {
            setCacheThrottled(shouldCacheBeThrottled())
        }
    }

    internal fun shouldCacheBeThrottled() : Boolean {
        // The statistics mean is compared directly with requiredCacheMbps, so it must be in Mbps.
        // A mean equal to the requirement keeps caching on.
        return bitrateStatistics.mean < requiredCacheMbps
    }

    private fun pingNetworkForBandwidth(downloader: BaseDownloader) {
        // Ping the first segment of the video stream that was last requested
        val segmentURL = this.lastRequestedVideoStream?.let { it.segments.firstOrNull()?.segmentUrl }

        if (segmentURL != null) {
            val maxPingCount = 3
            val maxRunningTime = 3000L  // 3 seconds expressed in ms
            var pingCount = maxPingCount
            var totalBytesDownloaded = 0L
            var totalMillisecondsProcessing = 0L
            val timeStarted = System.currentTimeMillis()
            // At most 3 successful pings, started only while under 3 seconds have elapsed. A ping
            // started just before the deadline can run past it.
            while (pingCount > 0 && (System.currentTimeMillis() - timeStarted) < maxRunningTime) {
                // A ping that fails to connect counts as one that returned no data.
                val (bytesDownloaded, duration) = measureTimedValue {
                    try { downloader.pingNetworkDownload(segmentURL) } catch (e: IOException) { 0L }
                }
                val millisecondsProcessing = duration.inWholeMilliseconds
                if (bytesDownloaded > 0) {  // note, bytesDownloaded here is the actual length
                    pingCount -= 1
                    totalBytesDownloaded += bytesDownloaded
                    totalMillisecondsProcessing += millisecondsProcessing
                } else {
                    Logger.v("No data returned pinging $segmentURL for network bandwidth.")
                    // An empty response ends the loop and discards the totals, so a partial run
                    // never produces an estimate.
                    pingCount = 0
                    totalBytesDownloaded = 0
                }
            }
            // Both a full run of 3 successful pings and an aborted run end with pingCount at 0.
            // The reset byte total tells them apart. Running out of time leaves pingCount above 0,
            // so no decision is made.
            if (pingCount == 0 && totalBytesDownloaded > 0 && totalMillisecondsProcessing > 0) {
                // Bytes to megabits per second. For example, 3,000,000 bytes over 4000 ms gives
                // 24,000,000 bits / 4 s / 1,000,000 = 6.0 Mbps.
                val averageMbps = (totalBytesDownloaded * 8.0) / (totalMillisecondsProcessing / 1000.0) / 1000000.0
                if (averageMbps > requiredCacheMbps) {
                    // The ping can only resume caching. Suspending the cache is left to
                    // updateCacheStatus.
                    setCacheThrottled(false)
                    if (playAssureLoggingEnabled) {
                        Logger.v("Network ping reported sufficient bandwidth of ${String.format("%.3f", averageMbps)} Mbps in ${String.format("%.3f", totalMillisecondsProcessing / 1000.0)} seconds. Required bandwidth is ${String.format("%.3f", requiredCacheMbps)}, enabling cache.")
                    }
                } else {
                    if (playAssureLoggingEnabled) {
                        Logger.v("Network ping reported insufficient bandwidth of ${String.format("%.3f", averageMbps)} Mbps in ${String.format("%.3f", totalMillisecondsProcessing / 1000.0)} seconds. Required bandwidth is ${String.format("%.3f", requiredCacheMbps)}, cache is still disabled.")
                    }
                }
            }
        }
        // Cleared even when there was no URL to ping, so the next throttled check starts a new
        // ping.
        networkPingForBandwidthStarted = false
    }

    /**
     * Marks the first video stream of each group sharing the same playlist as the controlling
     * stream for segments. Later streams of the group track segments through it.
     */
    internal fun normalizeDuplicateHLSPlaylistsForBitrate () {
        // For HLS playlistType only
        if(videoStreams.size > 1) {
            // Sort the list
            val sortedStreams = videoStreams.sortedBy { it.bitrateManifest }
            var lastVideoStream: VideoStreamBase? = null
            var siblingVideoStreamForSegments: VideoStreamBase? = null

            // Iterate through list and mark the first occurrence of a playlist.
            for(videoStream in sortedStreams) {
                if (lastVideoStream != null && lastVideoStream.bitrateManifest == videoStream.bitrateManifest) {
                    videoStream.siblingVideoStreamForSegments = siblingVideoStreamForSegments
                    Logger.d("Duplicate playlist found for ${videoStream.bitrateManifest} at bitrate ${videoStream.bitRate}. Using sibling video stream with bitrate ${siblingVideoStreamForSegments?.bitRate} to track segments")
                } else {
                    videoStream.controllingVideoStreamForSegments = true
                    siblingVideoStreamForSegments = videoStream
                }
                lastVideoStream = videoStream   // Save for comparison
            }
        } else {
            // With 0 or 1 video streams, processing falls back to Basic. At least one stream must
            // be registered, because first() throws on an empty set.
            resetToDefaultProcessing()
        }
    }

    /**
     * Marks the first video stream of each group sharing the same manifest and bitrate as the
     * controlling stream for segments. Later streams of the group track segments through it.
     */
    internal fun normalizeDuplicateDASHPlaylistsForBitrate () {
        // Loop through list. If manifest and bitrate match, share the segments
        if(videoStreams.size > 1) {
            val sortedStreams = videoStreams.sortedBy { it.bitRate }
            var lastVideoStream: VideoStreamBase? = null
            var siblingVideoStreamForSegments: VideoStreamBase? = null
            for(videoStream in sortedStreams) {
                // DASH streams count as duplicates only when both manifest and bitrate match the
                // previous stream in bitrate order.
                if (lastVideoStream != null && lastVideoStream.bitrateManifest == videoStream.bitrateManifest &&
                    lastVideoStream.bitRate == videoStream.bitRate) {
                    videoStream.siblingVideoStreamForSegments = siblingVideoStreamForSegments
                    Logger.d("Duplicate playlist found for ${videoStream.bitrateManifest} at bitrate ${videoStream.bitRate}. Using sibling video stream with bitrate ${siblingVideoStreamForSegments?.bitRate} to track segments")
                } else {
                    videoStream.controllingVideoStreamForSegments = true
                    siblingVideoStreamForSegments = videoStream
                }
                lastVideoStream = videoStream
            }
        } else {
            resetToDefaultProcessing()
        }
    }

    /**
     * Find additional sub-manifests to parse for each video stream.
     * In Backstop mode with the Target selection method, the preferred video stream is
     * the one closest to [targetBitrate].
     *
     * @return list of additional sub-manifests to parse
     */
    internal suspend fun findAdditionalSubManifestsToParse(): List<VideoStreamBase> {
        val subManifestsToParse = mutableListOf<VideoStreamBase>()
        var preferredDifference = Long.MAX_VALUE
        var preferredDifferenceFound = false
        val preferredVideoStreams = mutableListOf<VideoStreamBase>()
        val preferredStreamByCodecs = mutableMapOf<String, VideoStreamBase>()

        // Sorted from lowest to highest bitrate
        for (videoStream in videoStreams.sortedBy { it.normalizedBitrate }) {
            // Break from this loop if coroutine is canceled during loop execution
            if (!coroutineContext.isActive) {
                break
            }

            if (lowestBitrateEnabled) {
                // Keep the first \ lowest stream item in the sorted list for each CODECS
                if(preferredStreamByCodecs[videoStream.codecs] == null) {
                    preferredStreamByCodecs.put(videoStream.codecs, videoStream)
                }
            }

            if (videoStream.controllingVideoStreamForSegments) {
                subManifestsToParse.add(videoStream)
                preferredVideoStreams.add(videoStream)

                if (processingRequiresThrottling) {
                    if (processingMode == PlayAssureProcessingMode.Backstop) {
                        if (preferredBitrateSelectionMethod == PlayAssurePreferredBitrateSelectionMethod.Target) {
                            val difference = abs(targetBitrate - videoStream.normalizedBitrate)
                            // The first controlling stream is always taken, then only a strictly
                            // closer one replaces it. Streams are sorted ascending, so a tie keeps
                            // the lower bitrate. For example, with a target of 2,000,000, both
                            // 1,500,000 and 2,500,000 are 500,000 away, and 1,500,000 wins. Each
                            // change also cancels the cache jobs.
                            if (!preferredDifferenceFound || (difference < preferredDifference)) {
                                // Found closer match , update last preferenceStream
                                preferredDifferenceFound = true
                                preferredVideoStream = videoStream
                                preferredDifference = difference
                            }
                        } else if (preferredBitrateSelectionMethod == PlayAssurePreferredBitrateSelectionMethod.Lowest) {
                            // The lowest stream is selected after the loop
                        } else {
                            throw IllegalStateException("Bitrate selection method has not been implemented")
                        }
                    }
                }
            }
        }

        // Only controlling streams are kept, in ascending normalized bitrate order. Other code
        // relies on this order for 1-based stream positions.
        progressivePreferredVideoStreams = preferredVideoStreams.toList()
        preferredStreamForCacheByCodecsLookup = preferredStreamByCodecs.toMap()

        // If processing mode is Monitor or Backstop
        if (processingRequiresThrottling) {

            if (processingMode == PlayAssureProcessingMode.Backstop && preferredBitrateSelectionMethod == PlayAssurePreferredBitrateSelectionMethod.Target) {
                // If the backstop bitrate selected matches the maximum bitrate,
                // revert to Basic processing mode
                if (preferredVideoStream == progressivePreferredVideoStreams.last()) {
                    preferredVideoStream = null
                    processingMode = PlayAssureProcessingMode.Basic
                    Logger.d("Target backstop bitrate selected matches maximum bitrate. Reverting to automatic processing")
                } else {
                    preferredVideoStream ?: throw IllegalStateException("Preferred video stream has not been set")
                    Logger.d("Using bitrate of preferred video stream for Backstop processing")
                }
            } else {
                // Monitor, and Backstop with the Lowest method, take the lowest bitrate
                // controlling stream.
                preferredVideoStream = progressivePreferredVideoStreams[0]
                Logger.d("Using bitrate of preferred video stream for ${if(processingMode==PlayAssureProcessingMode.Monitor) "Monitor" else "Basic"} processing")
            }
        }

        return subManifestsToParse
    }

    private fun resetToDefaultProcessing() {
        // Requires at least one registered video stream. Also clears lowestBitrateEnabled, so
        // preferred-bitrate caching is off afterwards.
        videoStreams.first().controllingVideoStreamForSegments = true
        processingMode = PlayAssureProcessingMode.Basic
        lowestBitrateEnabled = false;

        Logger.v("After resetting to default processing, current PlayAssure configuration:\n$this")
    }

    /**
     * Runs a stream operation received from the stream management channel.
     * @param operation the operation to run
     */
    private fun processStreamUpdate(operation: () -> Unit) {
        // Runs on the consumer coroutine, so operations execute one at a time in the order sent.
        operation.invoke()
    }

    /**
     * Reports a bitrate change for the active video streams.
     * @param videoStream the selected video stream
     */
    internal suspend fun bitrateSelected(videoStream: VideoStreamBase) = sendBitrateSelected(videoStream)

    /**
     * Reports progress for the active video streams.
     * @param videoStream the video stream that progressed
     */
    internal suspend fun bitrateProgress(videoStream: VideoStreamBase) = sendBitrateProgress(videoStream)

    internal suspend fun otherProgress() = sendOtherProgress()

    /**
     * Return a list of the current active bitrates. The active bitrate is
     * compared by CODEC
     */
    internal fun findCurrentActiveBitrates(): MutableSet<VideoStreamBase> {
        val result = mutableSetOf<VideoStreamBase>()
        // Local copy so the same stream is used for every comparison.
        val lastRequestedVideoStream = this.lastRequestedVideoStream    // Cache as stable
        if (lastRequestedVideoStream != null) {
            videoStreams.forEach {
                if (lastRequestedVideoStream.codecs == it.codecs) {
                    result.add(it)
                }
            }
        }

        return result
    }

    /**
     * Post progress or bitrate change reports to callback
     * @param activeStreams List of active bitrates. The active bitrate is
     * compared by CODEC, and so may contain streams of multiple resolutions
     * @param bitrateChange indicates if a new video stream\bitrate was reported
     */
    internal fun report(activeStreams: Set<VideoStreamBase>, bitrateChange: Boolean) {
        val workingStatusInfoObject = PlayAssureStatusInfoImpl(this)

        // Iterate through the list of active videoStreams
        for (videoStream in activeStreams) {
            val bitrate = videoStream.bitRate
            val codec = videoStream.codecs
            val resolution = videoStream.resolution
            val segments = videoStream.segments
            val segmentCount = segments.size
            val requestCount = videoStream.uniqueWebServerRequestCount
            val cacheDownloads = videoStream.downloadCount
            val throttledStatus = videoStream.currentlyThrottled

            // A preferred bitrate only exists in Monitor and Backstop modes
            val isPreferredBitrate = processingRequiresThrottling && (preferredVideoStream?.normalizedBitrate == videoStream.normalizedBitrate)

            // Instantiate the structure for keeping the report information
            val videoStreamObject = PlayAssureStatusInfoVideoStream(
                segmentCount,
                requestCount,
                cacheDownloads,
                bitrate,
                codec,
                resolution,
                isPreferredBitrate,
                throttledStatus)

            workingStatusInfoObject.iVideoStreams.add(videoStreamObject)
        }

        for (stream in audioStreams) {
            // Audio items that are not parent streams are skipped with a warning.
            if (stream is ParentStreamItem) {
                val streamObject = PlayAssureStatusInfoAudioStream(
                    stream.segments.size,
                    stream.downloadCount,
                    stream.name)

                workingStatusInfoObject.iAudioStreams.add(streamObject)
            } else {
                Logger.w("Unrecognised stream item type in audio reporting")
            }
        }

        for (stream in subtitleStreams) {
            when(stream) {
                is SubtitleStreamItem -> {
                    val streamObject = PlayAssureStatusInfoSubtitleStream(
                        stream.segments.size,
                        stream.downloadCount,
                        stream.language ?: "unknown")
                    workingStatusInfoObject.iSubTitles.add(streamObject)
                }
                is SegmentBaseStreamItem -> {
                    val streamObject = PlayAssureStatusInfoSubtitleStream(
                        stream.segments.size,
                        stream.downloadCount,
                        stream.language)
                    workingStatusInfoObject.iSubTitles.add(streamObject)
                }
                else -> {
                    Logger.w("Unrecognised stream item type in subtitle reporting")
                }
            }
        }

        // Determine whether the report originated from a bitrate selected \ changed update or progress
        if (bitrateChange)
            playAssureObserver.bitrateChangeReported(workingStatusInfoObject)
        else
            playAssureObserver.progressReported(workingStatusInfoObject)
    }

    /**
     * Updates the segment metrics after a segment was written to disk, then clears
     * cached segments of lower bitrates.
     */
    internal suspend fun postProcessDiskWrite(streamItem: StreamItem, bytesDownloaded: Long, forCache: Boolean) {
        updateSegmentMetrics(streamItem, bytesDownloaded, forCache)

        clearCacheOfLowerBitrates(streamItem)
    }

    // Updates the downloaded byte count and the segment count of the parent stream.
    internal suspend fun updateSegmentMetrics(streamItem: StreamItem, bytesDownloaded: Long, forCache: Boolean) {
        updateDownloadCacheByteCount(bytesDownloaded)

        // report the completed downloaded to the parent stream
        val segStreamItem = streamItem as? SegmentStreamItem
        segStreamItem?.let {
            val parentItem = findItemForUuid(it.parentID)
            (parentItem as? ParentStreamItem)?.let { parentStream ->
                if (!segStreamItem.encryptionKey) {   // encryption keys are not registered with parent
                    parentStream.incrementSegmentCount(
                        this,
                        segStreamItem.index,
                        forCache && segStreamItem.video,
                        bytesDownloaded)
                }
            }
        }
    }

    @Synchronized
    private fun clearCacheOfLowerBitrates(streamItem: StreamItem) {
        // Only video bitrate segments trigger cleanup. Encryption keys and audio or subtitle
        // segments are left alone.
        if (streamItem is SegmentStreamItem && streamItem.manifestType==ManifestType.ManifestTypeBitrate &&
            streamItem.video && !streamItem.encryptionKey) {
            // Cleanup cached segments on a background thread if another segment with a
            // higher bitrate has just been downloaded.
            CoroutineScope(Dispatchers.IO).launch {
                // Streams run from lowest bitrate upward, so only lower streams lose their copy.
                // If the parent is not in the list, every listed stream is checked.
                for (videoStream in progressivePreferredVideoStreams) {
                    // Streams are sorted from lowest bitrate, so stop at the stream
                    // we just downloaded
                    if (videoStream.uuid == streamItem.parentID) {
                        break
                    }
                    val checkSegments = videoStream.segments

                    // Segment indexes are 1-based. Lower streams with fewer segments are skipped.
                    if ((streamItem.index-1) >= checkSegments.size)
                        continue

                    val segInfo = checkSegments[streamItem.index-1]
                    segInfo.cachedSegment?.let { cachedStreamItem ->
                        val fileSize = cachedStreamItem.removeCacheContents()
                        if (fileSize != 0L) {
                            if (segInfo.fileSize == 0L) {
                                if (playAssureLoggingEnabled) {
                                    Logger.v("Clearing cache of lower bitrate but filesize for segment $cachedStreamItem was not set.")
                                }
                            } else {
                                // mark as replaced by a higher bitrate
                                segInfo.fileSize = -segInfo.fileSize
                                if (playAssureLoggingEnabled) {
                                    Logger.v("Cache segment replaced by higher bitrate segment.\nNew: $streamItem\nOld: $cachedStreamItem")
                                }
                            }
                            // Keeps downloadCacheBytes in step with the removed file, so the total
                            // can go down.
                            updateDownloadCacheByteCount(-1L * fileSize)
                        }
                        segInfo.cachedSegment = null
                    }
                }
            }
        }
    }

    @Synchronized
    fun updateDownloadCacheByteCount(increment: Long) {
        downloadCacheBytes += increment
    }

    internal fun cleanUp() {
        // Closing ends consumeEach in the consumer. If the channel was never used, this first
        // creates it and starts the consumer.
        streamManagementChannel.close()

    }

    /**
     * Setup and launch a coroutine for main actor processing stream channel
     * updates
     */
    private fun startStreamManagementChannel() {
        // The scope is not tied to any owner. The coroutine ends only when the channel is closed.
        CoroutineScope(dispatcher).launch {
            streamManagementChannel.consumeEach {
                processStreamUpdate(it)
            }
        }
    }

    private var availableBitrates: String = ""
    internal fun getAvailableBitrates(): String {
        // Built once as comma-separated bitrates, for example "800000,1500000". If called before
        // streams are selected it stays empty and is rebuilt on the next call.
        if(availableBitrates.isEmpty()) {
            progressivePreferredVideoStreams.forEach {
                if(availableBitrates.isEmpty()) {
                    availableBitrates = "${it.bitRate}"
                } else {
                    availableBitrates = "$availableBitrates,${it.bitRate}"
                }
            }
        }
        return availableBitrates
    }

    private var complete = false
    @Synchronized
    internal fun getComplete(): Boolean {
        // Once complete, the result is latched, and finishProcessing and the final report happen
        // only once.
        if(complete == false) {
            var processingStarted = false
            var videos = false
            var audios = false
            var subtitles = false
            var iFrames = false
            var videosComplete = false
            var audiosComplete = false
            var subtitlesComplete = false
            var iFramesComplete = false

            streamItemDictionary.values.forEach {
                // A negative processing-started value means the item has not started and is
                // ignored.
                if (it.processingStarted >= 0) {
                    processingStarted = true
                    if (it.manifestType == ManifestType.ManifestTypeBitrate) {
                        videos = true
                        // One completed item of a type marks that whole type complete.
                        if (it.processingComplete) {
                            videosComplete = true
                        }
                    } else if (it.manifestType == ManifestType.ManifestTypeAudio) {
                        audios = true
                        if (it.processingComplete) {
                            audiosComplete = true
                        }
                    } else if (it.manifestType == ManifestType.ManifestTypeCC) {
                        subtitles = true
                        if (it.processingComplete) {
                            subtitlesComplete = true
                        }
                    } else if (it.manifestType == ManifestType.HlsManifestTypeIframe) {
                        iFrames = true
                        if (it.processingComplete) {
                            iFramesComplete = true
                        }
                    } else if (it.manifestType == ManifestType.ManifestTypeApplication) {
                        // Throws NotImplementedError if an application stream has started.
                        TODO("DASH not supported at this time.")
                    }
                }
            }

            // Nothing started, or nothing registered, leaves complete false.
            if (!processingStarted || streamItemDictionary.size == 0) {
                // return
            }
            else if ((videos && !videosComplete) || (audios && !audiosComplete) ||
                (subtitles && !subtitlesComplete) || (iFrames && !iFramesComplete)) {
                // return
            } else {
                complete = true

                finishProcessing = System.currentTimeMillis()

                // The final progress report runs on its own coroutine, outside this lock.
                CoroutineScope(dispatcher).launch { otherProgress() }
            }
        }
        return complete
    }

    /**
     * Estimates the time remaining to complete all downloads, based on the bandwidth observed so far.
     *
     * @returns The estimated time remaining in seconds, 0 if processing is complete, -1 if it can't be estimated
     */
    internal fun estimateTimeRemaining() : Double {
        var timeRemaining: Double

        // Starting value only: 0 when complete, else -1. An estimate below replaces it.
        if(getComplete()) {
            timeRemaining = 0.0
        } else {
            timeRemaining = -1.0
        }

        val streamItem = lastRequestedVideoStream
        if (streamItem != null) {
            if (streamItem !is HlsInlineVideoStreamItem) {
                val segments = streamItem.segments
                // Number of segments of the requested stream still uncached.
                val n = segments.size - cachedSegmentsCount

                var size = 0.0

                if (isHls || mpdDuration == 0L) {
                    val duration = streamItem.segmentDuration
                    // HLS size estimate, in bits, for the uncached segments: remaining segments
                    // times segment duration times normalized bitrate times 0.42. For example, 10
                    // segments, a duration of 6 and 2,000,000 gives 10 * 6 * 2,000,000 * 0.42 =
                    // 50,400,000.
                    size = n * duration * streamItem.normalizedBitrate * 0.42
                } else {
                    var estimatedAudioBytes: Long = 0

                    if (audioStreams.isNotEmpty()) {
                        val bandwidth = audioStreams.first()
                            .attributes["bandwidth"]?.toLong() ?: 0
                        // mpdDuration is in ms and the audio bandwidth attribute is in bits per
                        // second. For example, 600,000 ms at 128,000 gives 600 * 128,000 / 8 =
                        // 9,600,000 bytes. A missing attribute counts as 0.
                        estimatedAudioBytes = ((mpdDuration / 1000.0) * bandwidth / (8))
                            .toLong() // divide by 8, as mpd bandwidth has units bits / s
                    }
                    val estimatedBytes = (((mpdDuration / 1000.0) * streamItem.normalizedBitrate / 8).toLong() + estimatedAudioBytes).toDouble()
                    // Converts the estimated bytes back to bits and scales them by the uncached
                    // fraction. For example, 60,000,000 bytes with 25 of 100 segments remaining
                    // gives 480,000,000 * 0.25 = 120,000,000 bits.
                    size = estimatedBytes * 8 * (1.0 * n / segments.size) // mpd estimated size include audio

                }

                // Now we've got the size we need to work out the download bandwidth.
                val currTime = System.currentTimeMillis()
                // Elapsed time since startProcessing, converted from ms to seconds.
                val elapsedSeconds = (currTime - startProcessing) / 1000.0
                if (downloadCacheBytes > 0) {
                    // Observed cache throughput in bits per second. For example, 5,000,000 bytes
                    // over 10 s gives 4,000,000 bps, so 50,400,000 bits leaves 12.6 s. With no
                    // bytes yet, the initial 0 or -1 is returned.
                    val bitsPerSecond = downloadCacheBytes.toDouble() * 8 / elapsedSeconds
                    timeRemaining = size / bitsPerSecond
                }
            }
        }

        return timeRemaining
    }

    @Synchronized
    internal fun addStreamItem(item: StreamItem) {
        // A second item with the same uuid replaces the first.
        streamItemDictionary[item.uuid] = item
    }

    @Synchronized
    internal fun findItemForUuid(uuid: String): StreamItem? {
        return streamItemDictionary[uuid]
    }

    @Synchronized
    internal fun registerVideoStream(stream: VideoStreamBase) {
        videoStreams.add(stream)
        Logger.v("Registered video stream with uuid ${stream.uuid}, bitrate ${stream.normalizedBitrate}")
    }

    @Synchronized
    internal fun registerAudioStream(stream: StreamItem) {
        // Wrong types throw instead of being added.
        if (stream.manifestType != ManifestType.ManifestTypeAudio)
            throw IllegalStateException("Stream registered as wrong type")

        audioStreams.add(stream)
    }

    @Synchronized
    internal fun registerSubtitleStream( stream: StreamItem) {
        if (stream.manifestType != ManifestType.ManifestTypeCC) {
            throw IllegalStateException("Stream registered as wrong type")
        }
        subtitleStreams.add(stream)
    }

    /**
     * Every inline stream forces Basic processing. defaultStream keeps only the first one.
     */
    internal fun registerInlineVideoStream(stream:HlsInlineVideoStreamItem) {
        videoStreams.add(stream)

        if(defaultStream == null) {
            defaultStream = stream
        }

        resetToDefaultProcessing()
    }

}
