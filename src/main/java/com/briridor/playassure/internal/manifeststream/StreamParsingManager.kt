/*
 * Downloads the main streaming manifest, detects whether it is HLS or DASH, hands it to the
 * matching parser, checks the resulting sub-manifests, and then answers proxy requests by turning
 * local URLs into cached stream items or segments. start runs the main download and moves
 * mainManifestStatus to InProcess, or to Failure on error, while processPendingSubmanifests
 * publishes subManifestStatus; the lookup methods wait on these two state flows, with timeouts,
 * before reading config. parametersForUrl decodes each request's query parameters into a uuid and
 * a 1-based segment index. Lookups may swap a requested video segment for a cached one from
 * another bitrate in config.progressivePreferredVideoStreams, within the player backup level.
 * Failures at any step are reported through createAndReportError to the event repository and the
 * client observer.
 */
package com.briridor.playassure.internal.manifeststream

import com.briridor.common.data.events.errorcategories.PlayAssureErrorCategory.DefaultError
import com.briridor.common.data.events.errorcategories.PlayAssureErrorCategory.PlayAssureErrorCode
import com.briridor.common.internal.exceptions.ParseException
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.repository.interfaces.IEventRepository
import com.briridor.common.utility.Logger
import com.briridor.common.utility.ManifestHashCalculator
import com.briridor.playassure.PlayAssureConfigImpl
import com.briridor.playassure.PlayAssureError
import com.briridor.playassure.internal.cache.CacheManager
import com.briridor.playassure.internal.download.BaseDownloader
import com.briridor.playassure.internal.utility.PlayAssureDiskUtils
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okio.BufferedSource

/**
 * Holds parsing state for one main manifest URL. The cache manager's instance id is stamped on
 * every item and segment built here, and config is changed in place as the shared store for parsed
 * streams and flags such as isHls and networkUnacceptable.
 */
internal class StreamParsingManager(
    private val manifestURL: String, 
    internal val config: PlayAssureConfigImpl,
    private val cacheManager: CacheManager,
    private val eventRepository: IEventRepository?,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    val downloader: BaseDownloader? = null
) {
    /**
     * Main manifest state. It starts as Unknown and start sets it to InProcess. Lookups treat
     * anything other than Success as not ready, and treat Failure as final.
     */
    val mainManifestStatus: MutableStateFlow<ParsingStatus> = MutableStateFlow(ParsingStatus.Unknown)
    /**
     * Sub-manifest state. Within this class only processPendingSubmanifests sets it, to Success,
     * after every sub-manifest has passed its checks. findItemForFileUrl waits on it for up to 60
     * seconds.
     */
    val subManifestStatus: MutableStateFlow<ParsingStatus> = MutableStateFlow(ParsingStatus.Unknown)
    /**
     * Milliseconds spent checking sub-manifests, capped at 500. It stays -1 until
     * processPendingSubmanifests reaches its end.
     */
    var subManifestDownloadElapse = -1L
    /**
     * Message of the last failed sub-manifest check. It is written before each ParseException so
     * that findItemForFileUrl can forward it when reporting a sub-manifest failure.
     */
    val lastSubManifestParsingError = MutableStateFlow("")
    /**
     * Root item. Requests whose uuid matches its uuid are answered with it directly, without
     * waiting for sub-manifests.
     */
    val mainManifestItem = MainManifestItem(manifestURL = manifestURL, cacheManagerInstanceId = cacheManager.cacheInstanceId)
    /**
     * Uses the injected downloader when one is given; otherwise builds one limited to a single
     * request and a single read at a time.
     */
    val manifestDownloadQueue = downloader ?: BaseDownloader(maxConcurrentRequests = 1, maxConcurrentReads = 1)
    /**
     * Set by shutdown. While it is true, lookups stop reporting requested items to the cache
     * manager.
     */
    var shutdown: Boolean = false

    /**
     * Blocks the calling thread until the main manifest has been downloaded and parsed, or has
     * failed. Each caught failure sets Failure and reports MANIFEST_PARSING_FAILURE; any other
     * Exception sets Failure, is logged and is rethrown. This method itself only writes InProcess
     * and Failure.
     */
    fun start() {
        mainManifestStatus.value = ParsingStatus.InProcess
        runBlocking(dispatcher) {
            // Holds the downloaded source so that the finally block can close it, whichever path
            // is taken.
            var pending : AutoCloseable? = null
            try {
                try {
                    val requestBuilder =
                        Request.Builder().tag(mainManifestItem).url(mainManifestItem.sourceUrl)
                    val request = requestBuilder.build()
                    val downloadResult = manifestDownloadQueue.downloadToBuffer(request)
                    pending = downloadResult.source
                    // Detection reads through a peek, so no bytes are consumed and the parser
                    // still receives the manifest from its first line.
                    val peekSource = downloadResult.source.peek()
                    var shouldLoop = true
                    var isDash = false
                    // Reads line by line until a line begins with #EXTM3U (HLS) or <MPD (DASH).
                    // Earlier lines, such as an XML declaration, are skipped. An <MPD tag that is
                    // indented, or that follows other text on its line, is not matched.
                    while (shouldLoop) {
                        // Reaching the end of input leaves shouldLoop true, which the check below
                        // treats as an unknown manifest type.
                        val line = peekSource.readUtf8Line() ?: break
                        if (line.startsWith("#EXTM3U")) {
                            shouldLoop = false
                            continue
                        }
                        if (line.startsWith("<MPD"))
                        {
                            isDash = true
                            shouldLoop = false
                        }
                    }

                    // If shouldLoop is still true, neither marker was found anywhere in the
                    // buffer.
                    if (shouldLoop) {
                        mainManifestStatus.value = ParsingStatus.Failure
                        // Element 0 of a newly built Throwable is the frame that created it, so
                        // the report carries this call site's file and line. Every report in this
                        // class uses the same idiom.
                        val codeLocation = Throwable().stackTrace[0]
                        createAndReportError(
                            codeLocation,
                            PlayAssureErrorCode.MANIFEST_PARSING_FAILURE,
                            "Could not determine the manifest type - invalid manifest?"
                        )
                        return@runBlocking
                    }

                    // The detected type is written to both config and the main item before
                    // parsing. Later code, such as processPendingSubmanifests and logHeadroom,
                    // branches on config.isHls.
                    if (isDash) {
                        config.isHls = false
                        mainManifestItem.isHls = false
                        fetchDASHManifest(
                            downloadResult.source,
                            mainManifestItem
                        )
                    }
                    else {
                        config.isHls = true
                        mainManifestItem.isHls = true
                        // Parses from the original source rather than the peek, so the parser sees
                        // the full content.
                        fetchHLSManifest(
                            downloadResult.source,
                            mainManifestItem
                        )
                    }
                }
                catch (e : CancellationException) {
                    // Cancellation, including a withTimeout expiry, becomes a reported failure
                    // instead of propagating out of runBlocking.
                    mainManifestStatus.value = ParsingStatus.Failure
                    val codeLocation = Throwable().stackTrace[0]
                        createAndReportError(
                            codeLocation,
                            PlayAssureErrorCode.MANIFEST_PARSING_FAILURE,
                            "Cancelled"
                        )
                }
                catch (e : ParseException) {
                    mainManifestStatus.value = ParsingStatus.Failure
                    val codeLocation = Throwable().stackTrace[0]
                        createAndReportError(codeLocation, PlayAssureErrorCode.MANIFEST_PARSING_FAILURE, e.message ?: "Parsing Failure")
                }
                catch (e : IOException) {
                    mainManifestStatus.value = ParsingStatus.Failure
                    val codeLocation = Throwable().stackTrace[0]
                    createAndReportError(codeLocation, PlayAssureErrorCode.MANIFEST_PARSING_FAILURE, e.message ?: "Failed to read manifest contents")
                }
                catch (e : IllegalStateException) {
                    mainManifestStatus.value = ParsingStatus.Failure
                    val codeLocation = Throwable().stackTrace[0]
                    createAndReportError(codeLocation, PlayAssureErrorCode.MANIFEST_PARSING_FAILURE, e.message ?: "Illegal State Exception")
                }
                catch (e : Exception) {
                    // Unclassified exceptions still mark Failure, so waiting lookups stop early,
                    // and are then passed on to the caller of start.
                    mainManifestStatus.value = ParsingStatus.Failure
                    Logger.e("Unhandled exception : ${e.message}")
                    throw(e)
                }
            }
            finally {
                // If close throws a RuntimeException, it propagates. Checked exceptions from close
                // are dropped so they cannot hide the outcome above.
                pending?.let {
                    try {
                        it.close()
                    } catch (e: RuntimeException) {
                        throw (e)
                    } catch (e: Exception) {
                        // ignore unexpected errors
                    }
                }
            }
        }
    }

    /**
     * Sets the flag read by the lookup methods and cancels the scope opened by this call.
     */
    suspend fun shutdown() = coroutineScope {
        shutdown = true
        cancel()
    }

    /**
     * Parses an HLS manifest from source inside a child scope, and passes this manager to the
     * parser as well.
     */
    suspend fun fetchHLSManifest(source : BufferedSource, streamItem: StreamItem) = coroutineScope {
        fetchHlsManifestInScope(source, streamItem, this@StreamParsingManager)
    }

    /**
     * DASH counterpart of fetchHLSManifest. Unlike the HLS version, it does not pass this manager
     * to the parser.
     */
    suspend fun fetchDASHManifest(
        source: BufferedSource,
        streamItem: StreamItem
    ) = coroutineScope {
        fetchDashManifestInScope(source, streamItem)
    }

    /**
     * Always adds the parsed parent item to config, then registers bitrate, audio and subtitle
     * manifests with their own lists.
     */
    fun dispatchParentStreamItem(streamItem: ParentStreamItem) {
        // add the item to the config's stream items
        config.addStreamItem(streamItem)
        // sort by content type and register with the config
        when (streamItem.manifestType) {
            ManifestType.ManifestTypeBitrate -> {
                // The inline check runs first, so an HlsInlineVideoStreamItem is never also
                // registered as a regular video stream. Bitrate items of neither kind are only
                // added, not registered.
                if (streamItem is HlsInlineVideoStreamItem) {
                    config.registerInlineVideoStream(streamItem)
                } else if (streamItem is VideoStreamBase){
                    config.registerVideoStream(streamItem)
                }
            }
            ManifestType.ManifestTypeAudio -> {
                config.registerAudioStream(streamItem)
            }
            ManifestType.ManifestTypeCC -> {
                config.registerSubtitleStream(streamItem)
            }
            else -> {
                // other manifest types are not registered
            }
        }
    }
    
    /**
     * Sets config.manifestHash from the segments and segment duration of the first video stream.
     * It writes "unknown" unless both parsing states are Success and at least one video stream
     * exists. The value is always overwritten, so a call after failed parsing resets it to
     * "unknown".
     */
    internal suspend fun resolveManifestHash() {
        var manifestHash = "unknown"
        if (mainManifestStatus.value == ParsingStatus.Success) {
            if (subManifestStatus.value == ParsingStatus.Success) {
                if (config.videoStreams.size > 0) {
                    val manifestHashStream = config.videoStreams.first()
                    val calculator = ManifestHashCalculator()
                    manifestHash = calculator.calculateHashForSegments(
                        manifestHashStream.segments,
                        manifestHashStream.segmentDuration
                    )
                }
            }
        }
        config.manifestHash = manifestHash
    }

    /**
     * Runs on dispatcher and checks every sub-manifest returned by
     * config.findAdditionalSubManifestsToParse. A failed check throws ParseException out of this
     * method without touching subManifestStatus. Only a loop that completes without throwing
     * reaches the point that publishes Success.
     */
    suspend fun processPendingSubmanifests() = withContext(dispatcher) {
        val subManifestsToParse = config.findAdditionalSubManifestsToParse()

        var neededManifestSegments = 0
        val startTime = System.currentTimeMillis()
        for (stream in subManifestsToParse) {
            if (!isActive) {
                // If the coroutine has been cancelled, exit the loop
                break
            }
            // For HLS, each non-inline sub-manifest must be found by the cache manager, which also
            // marks it downloaded. Inline video items skip this lookup.
            if (config.isHls) {
                if (stream !is HlsInlineVideoStreamItem) {
                    val success = processPendingItem(stream)
                    if (!success) {
                        lastSubManifestParsingError.value =
                            "Sub-manifest could not be processed. Error finding ${stream.sourceUrl}"
                        throw ParseException(lastSubManifestParsingError.value)
                    }
                }
            }

            // ensure sub-manifests contain the same number of segments
            if (neededManifestSegments==0)
            {
                // The first stream with a non-zero segment count sets the baseline. For example,
                // counts of 120, 120 and 118 throw on the third stream. A stream with zero
                // segments that comes before the others does not set the baseline.
                neededManifestSegments = stream.segments.size
            }
            else if (neededManifestSegments != stream.segments.size)
            {
                lastSubManifestParsingError.value =
                    "Sub-manifests contain different segment counts"
                throw ParseException(lastSubManifestParsingError.value)
            }

            // SegmentBase DASH manifests are not supported
            if (!config.isHls && stream is DashVideoStreamItem) {
                // The check compares exact runtime classes, so a subclass of SegmentBaseStreamItem
                // passes. For each stream it runs only after that stream's segment-count check.
                if (stream.streamItemImpl.javaClass == SegmentBaseStreamItem::class.java) {
                    lastSubManifestParsingError.value = "SegmentBase manifests are not supported"
                    throw ParseException(lastSubManifestParsingError.value)
                }
            }
        }

        // Only logs disk estimates; it never changes state or throws when space is short.
        logHeadroom(subManifestsToParse)

        // For example, a run taking 730 ms is recorded as 500.
        val finishTime = System.currentTimeMillis()
        // report max of 500ms for sub-manifests parsing
        subManifestDownloadElapse = (finishTime - startTime).coerceAtMost(500)
        // Success is published before launchManifestHashResolution runs, which releases requests
        // waiting on subManifestStatus.
        subManifestStatus.value = ParsingStatus.Success

        // run manifest hash resolution on the IO dispatcher
        withContext(Dispatchers.IO) {
            launchManifestHashResolution(this@StreamParsingManager)
        }
    }

    /**
     * Log a message with the amount of disk space estimated to be needed for the lowest bitrate stream
     * and highest bitrate stream. Log a warning if the estimation is over available space (less headroom).
     */
    private fun logHeadroom(videoSubManifests: List<VideoStreamBase>) {
        // Sizes are in bytes and are logged in units of 1048576. The first and last list entries
        // are labelled minimum and maximum, and only the minimum is compared against free disk
        // space.
        var minEstimatedSize = 0L
        var maxEstimatedSize = 0L
        var audioEstimatedSize = 0L
        if (videoSubManifests.isNotEmpty()) {
            if (config.isHls) {
                // HLS estimate: duration is the first stream's segmentDuration times its segment
                // count, and size is duration times normalizedBitrate times 0.42, divided by 8.
                // For example, 100 segments of 6 at a bitrate of 1,000,000 give a duration of 600
                // and 31,500,000 bytes, logged as 30 Mb.
                val duration =
                    videoSubManifests.first().segmentDuration * videoSubManifests.first().segments.size
                minEstimatedSize =
                    (duration * videoSubManifests.first().normalizedBitrate * 0.42 / 8).toLong()
                Logger.v("Headroom calculation for minimum disk usage: ${minEstimatedSize / 1048576} Mb")
                if (videoSubManifests.size > 1) {
                    // The maximum reuses the first stream's duration with the last stream's
                    // bitrate.
                    maxEstimatedSize =
                        (duration * videoSubManifests.last().normalizedBitrate * 0.42 / 8).toLong()
                    Logger.v("Headroom calculation for maximum disk space: ${maxEstimatedSize / 1048576} Mb")
                }
            } else {
                // DASH estimate: mpdDuration is divided by 1000, multiplied by the bitrate and
                // divided by 8. For example, 600000 with a video bitrate of 2,000,000 gives
                // 150,000,000 bytes. Adding 9,600,000 for an audio bandwidth of 128,000 gives
                // 159,600,000, logged as 152 Mb.
                if (config.audioStreams.isNotEmpty()) {
                    val audioBitrate =
                        config.audioStreams.first().attributes.get("bandwidth")?.toLong() ?: 0
                    audioEstimatedSize = (config.mpdDuration / 1000.0 * audioBitrate / 8).toLong()
                }

                minEstimatedSize =
                    (config.mpdDuration / 1000.0 * videoSubManifests.first().normalizedBitrate / 8).toLong() + audioEstimatedSize
                Logger.v("Headroom calculation for minimum disk usage: ${minEstimatedSize / 1048576} Mb")
                if (videoSubManifests.size > 1) {
                    maxEstimatedSize =
                        (config.mpdDuration / 1000.0 * videoSubManifests.last().normalizedBitrate / 8).toLong() + audioEstimatedSize
                    Logger.v("Headroom calculation for maximum disk space: ${maxEstimatedSize / 1048576} Mb")
                }
            }

        }

        // An empty list or a zero bitrate leaves the minimum at 0. In that case 1 GiB is assumed.
        var estimatedSize = minEstimatedSize
        if (minEstimatedSize == 0L) {
            Logger.v("Headroom calculation using default estimate of 1024 Mb")
            estimatedSize = 1024L * 1024 * 1024
        }

        val availableDiskSpace = PlayAssureDiskUtils.availableDiskSpace()
        Logger.v("Headroom calculation for available disk space: ${availableDiskSpace / 1048576} Mb")
        // config.headroom is in megabytes. The warning fires when the estimate plus that reserve
        // exceeds free space; for example, 1024 Mb plus a 500 Mb headroom exceeds 1200 Mb free.
        if (estimatedSize + config.headroom * 1024L * 1024L > availableDiskSpace) {
            if (minEstimatedSize == 0L) {
                Logger.w("Available disk space is ${availableDiskSpace / 1048576} Mb. " +
                        "PlayAssure playback using the default estimate of 1024 Mb would exceed headroom of " +
                        "${config.headroom} Mb. Some segments will likely be passed through and not written to disk.")
            } else {
                Logger.w("Available disk space is ${availableDiskSpace / 1048576} Mb." +
                        "PlayAssure playback using an estimate of ${minEstimatedSize / 1048576} Mb would exceed headroom of " +
                        "${config.headroom} Mb. Some segments will likely be passed through and not written to disk.")
            }
        }
    }

    /**
     * Returns whether the cache manager has the sub-manifest, and marks it downloaded when it
     * does. A miss leaves downloaded unchanged.
     */
    private suspend fun processPendingItem(videoStream : VideoStreamBase) : Boolean {
        val found = cacheManager.findStreamItem(videoStream)
        if (found) {
            videoStream.downloaded = true
        }
        return found
    }

    /**
     * Resolves a proxy URL by trying the waiting, exact lookup first, then the non-waiting
     * any-bitrate fallback. Invalid URLs throw IllegalArgumentException from parametersForUrl. A
     * found item has firstRequestedDate stamped only once; a negative value means it has not yet
     * been requested.
     */
    @ExperimentalTime
    @Throws(IllegalArgumentException::class, IllegalStateException::class)
    suspend fun findStreamItem(url: String): StreamItem? {

        var streamItem = findItemForFileUrl(url)

        if (streamItem == null) {
            streamItem = findAnyBitrateItemForFileUrl(url)
        }
        // this indicates when segments was first requested in a stream
        if (streamItem != null) {
            val time = System.currentTimeMillis()
            if (streamItem.firstRequestedDate < 0) {
                streamItem.firstRequestedDate = time
            }
        }
        return streamItem
    }

    /**
     * Maps a proxy URL back to its source URL. It returns null until both parsing states are
     * Success, or when the uuid is unknown. Unlike findItemForFileUrl, it never waits.
     */
    suspend fun findSourceURL(url: String): String? {

        if (mainManifestStatus.value != ParsingStatus.Success
            || subManifestStatus.value != ParsingStatus.Success
        ) {
            return null
        }

        val params = parametersForUrl(url)

        val streamItem = if (mainManifestItem.uuid == params.uuid) mainManifestItem
        else config.findItemForUuid(params.uuid) ?: return null

        // For a segment of a parent item, returns the segment's own source URL. This goes through
        // findSegmentForParams, which can query the cache manager, report the item as requested
        // and attach a cached segment along the way.
        return if (streamItem is ParentStreamItem && params.index > 0) {
            return findSegmentForParams(params, streamItem)?.sourceUrl
        } else {
            streamItem.sourceUrl
        }
    }

    /**
     * Find cached stream item.
     * This may be a video/segment stream item, audio stream item, key or sub manifest
     * - find the corresponding parent manifest for segment requests
     * - await parsing if not completed. Wait for manifest parsing operations to complete within config.maximumParsingWaitForCompletion
     * - return requested item or if not cached the alternative video stream/segment representation
     */
    @ExperimentalTime
    @Throws(IllegalArgumentException::class)
    fun findItemForFileUrl(url: String): StreamItem? {
        // Returns immediately, without waiting, when the main manifest has already failed.
        if (mainManifestStatus.value == ParsingStatus.Failure) {
            Logger.d("Main manifest parsing failed")
            return null
        }

        // Blocks the calling thread on dispatcher while parsing completes. The first wait is
        // bounded by maximumParsingWaitForCompletion, read as seconds.
        return runBlocking(dispatcher) {
            var maxWaitInterval = config.maximumParsingWaitForCompletion.toDuration(DurationUnit.SECONDS)
            if (mainManifestStatus.value != ParsingStatus.Success) {
                waitOnParseComplete(mainManifestStatus, maxWaitInterval)
            }

            // If parsing is still not done, NETWORK_ERROR is reported only on the first such call,
            // guarded by config.networkUnacceptable, and then a final 2-second grace wait runs.
            // Every call still failing after that wait reports PLAYBACK_FAILURE.
            if (mainManifestStatus.value != ParsingStatus.Success) {
                Logger.i("Network bandwidth does not support PlayAssure for manifest URL: $url")

                //Create Network Error Category Object
                if (!config.networkUnacceptable) {
                    val codeLocation = Throwable().stackTrace[0]
                    createAndReportError(
                        codeLocation,
                        PlayAssureErrorCode.NETWORK_ERROR, ""
                    )
                    config.networkUnacceptable = true
                }
                // briefly (2 sec) check whether main manifest parsing has succeeded
                waitOnParseComplete(
                    mainManifestStatus,
                    2.toDuration(DurationUnit.SECONDS)
                )
                if (mainManifestStatus.value != ParsingStatus.Success) {
                    Logger.i("Network bandwidth does not support streaming for manifest URL: $url")
                    val codeLocation = Throwable().stackTrace[0]
                        createAndReportError(
                            codeLocation,
                            PlayAssureErrorCode.PLAYBACK_FAILURE, "Playback failure due to network bandwidth"
                        )
                    return@runBlocking null
                }
            }

            // Reaching this point clears the network flag, so a later stall reports NETWORK_ERROR
            // again.
            config.networkUnacceptable = false
            val params = parametersForUrl(url)

            // The main manifest itself does not depend on sub-manifests, so it is answered before
            // the 60-second sub-manifest wait.
            if (mainManifestItem.uuid == params.uuid) {
                return@runBlocking mainManifestItem
            }

            if (subManifestStatus.value != ParsingStatus.Success) {
                waitOnParseComplete(
                    subManifestStatus,
                    60.toDuration(DurationUnit.SECONDS)
                )
            }

            // Failure is reported with the message stored by processPendingSubmanifests. Any other
            // non-Success state after the wait is treated as a timeout and also marks the network
            // unacceptable.
            if (subManifestStatus.value == ParsingStatus.Failure) {
                val codeLocation = Throwable().stackTrace[0]
                    createAndReportError(
                        codeLocation,
                        PlayAssureErrorCode.SUB_MANIFEST_PARSING_FAILURE,
                        lastSubManifestParsingError.value
                    )
                return@runBlocking null
            } else if (subManifestStatus.value != ParsingStatus.Success) {
                config.networkUnacceptable = true
                val codeLocation = Throwable().stackTrace[0]
                    createAndReportError(
                        codeLocation, PlayAssureErrorCode.SUB_MANIFEST_PARSING_FAILURE,
                        "Timed out waiting for sub-manifests to finish parsing"
                    )
                return@runBlocking null
            }

            var streamItem = config.findItemForUuid(params.uuid) ?: return@runBlocking null

            // Only video segment requests (index above 0 with isv) can be substituted, and each
            // one increments the proxy request count for its index. Media initialization sections
            // are never swapped. A swap happens only when doesHigherBitrateSegmentExist finds a
            // locally cached segment allowed by the backup level.
            val segmentStreamItem =
                if (params.index > 0 && params.video && streamItem is VideoStreamBase) {
                    streamItem.incrementProxyRequestCount(params.index)
                    if (!params.mediaInitializationSection && (doesHigherBitrateSegmentExist(
                            params.index,
                            streamItem.encryptionKeyHash,
                            streamItem.bitRate
                        ))
                    ) {
                        getSegmentForAlternativeBitrate(
                            params.index,
                            streamItem.encryptionKeyHash,
                            streamItem.bitRate,
                            true
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }

            // With a backup level above 0, the substitute may be lower than requested, and it is
            // logged as a backup only in that case. With level 0, it is logged as an upgrade.
            if (segmentStreamItem != null) {
                if (config.playerBackupVideoLevel > 0) {
                    if (segmentStreamItem.bitrate < (streamItem as VideoStreamBase).bitRate) {
                        Logger.d(
                            "Bitrate backup. Requested: ${streamItem.bitRate} Returning: " +
                                    "${segmentStreamItem.bitrate} SegmentUrl: ${segmentStreamItem.sourceUrl}"
                        )
                    }
                } else {
                    Logger.d(
                        "Bitrate upgrade. Requested: ${(streamItem as VideoStreamBase).bitRate} Returning: " +
                                "${segmentStreamItem.bitrate} SegmentUrl: ${segmentStreamItem.sourceUrl}"
                    )
                }
                // The substitute is stored as the requested segment's cached segment only if none
                // is set yet, so an earlier choice is kept. lastCacheHit is then stamped on
                // whichever segment is stored.
                streamItem.segments[params.index - 1].also {
                    if (it.cachedSegment == null) {
                        it.cachedSegment = segmentStreamItem
                    }
                }
                cacheManager.updateCacheSegmentCounts(segmentStreamItem)
                streamItem.segments[params.index - 1].cachedSegment?.lastCacheHit =
                    System.currentTimeMillis()
                if (!shutdown) cacheManager.reportItemRequested(segmentStreamItem)
                return@runBlocking segmentStreamItem
            }

            // find the stream associated with the item posted
            if (!streamItem.downloaded) {
                // A video stream that does not control its segments defers to its sibling, and the
                // lookup continues with the sibling.
                if (streamItem is VideoStreamBase) {
                    // use the sibling stream when this stream does not control its segments
                    if (!streamItem.controllingVideoStreamForSegments && 
                            streamItem.siblingVideoStreamForSegments != null) {
                        streamItem = streamItem.siblingVideoStreamForSegments!!
                    }
                    if (streamItem.downloaded) {
                        if (config.playAssureLoggingEnabled) {
                            Logger.v("Found stream cache-hit for sibling video sub-manifest. Returning item ${streamItem.sourceUrl}")
                        } else {
                            Logger.w("Logic error. Video sub-manifest should have been downloaded for url: $url")
                        }
                    }
                }
                // Asks the cache manager to locate the stream. The result is not checked, and the
                // lookup continues either way.
                if (!streamItem.downloaded)
                    cacheManager.findStreamItem(streamItem)
            }

            // If parent stream then find the segment to return.
            return@runBlocking if (streamItem is ParentStreamItem && params.index > 0) {
                // A segment request on a parent item resolves to a segment. An index of 0, or a
                // non-parent item, returns the item itself.
                findSegmentForParams(params, streamItem)
            } else {
                streamItem
            }
        }
    }

    /**
     * Find segment to return  from cache for parameters
     */
    private suspend fun findSegmentForParams(
        params: StreamItemParameters,
        streamItem: ParentStreamItem
    ): SegmentStreamItem? {
        // Non-video parents have no bitrate alternatives, so the fallbacks below apply only when
        // this is true.
        val video = streamItem is VideoStreamBase

        // get the correct segment
        var segmentInfo : SegmentInfo? = null

        // The local copy of the segment to return.
        var segItem : SegmentStreamItem

        // Encryption and initialization lookups use params.index as given, while media segments
        // are 1-based, so index 3 reads segments[2]. An index past the segment count gives null.
        if (params.encryption) {
            segmentInfo = streamItem.encryptionSegments[params.index]
        }
        else if (params.mediaInitializationSection) {
            segmentInfo = streamItem.mediaInitializationSegments[params.index]
        }
        else if (params.index <= streamItem.segments.size) {
            segmentInfo = streamItem.segments[params.index - 1]
        }

        if (segmentInfo == null) {
            Logger.d(
                "Invalid index request for segment. index: ${params.index} segment.count: " +
                        "${streamItem.segments.size} parent: $streamItem")
            return null
        }

        // record when processing of this stream started
        if (streamItem.processingStarted < 0) {
            // Stamped once, on the first segment lookup; a negative value means unset.
            streamItem.processingStarted = System.currentTimeMillis()
        }

        // we have data, immediately return it if we have downloaded
        if (segmentInfo.cachedSegment != null
            && segmentInfo.cachedSegment!!.cachedLocally
            && segmentInfo.cachedSegment!!.downloaded
        ) {
            // A locally cached, downloaded segment is returned at once, unless it is video and
            // cache requests are disabled. In that case the lookup continues as if the segment
            // were not cached.
            if (!video || !config.disableCacheRequests) {
                Logger.d("Found stream cache-hit. item: ${segmentInfo.segmentUrl}")
                if (video) {
                    cacheManager.updateCacheSegmentCounts(segmentInfo.cachedSegment!! as SegmentStreamItem)
                    segmentInfo.cachedSegment?.lastCacheHit = System.currentTimeMillis()
                }
                if (!shutdown) cacheManager.reportItemRequested(segmentInfo.cachedSegment!!)
                return segmentInfo.cachedSegment!! as SegmentStreamItem
            } else {
                Logger.d("Found stream cache-hit but cache requests are disabled. item: ${segmentInfo.segmentUrl}")
            }
        }

        // we don't have the data, we need to check with the cache manager
        segItem = SegmentStreamItem(segmentInfo, streamItem.manifestType, streamItem, cacheManager.cacheInstanceId)

        // if caching higher quality assets is turned off, passThrough the segment if segment download request for lower bitrate
        if (!config.cacheHigherPlayerRequests && !segItem.mediaInitializationSection && video) {
            // When caching of higher-quality requests is off and a cached segment exists at any
            // bitrate, this non-initialization video segment is marked pass-through before the
            // cache lookup. Passing -1 disables the bitrate filter.
            if (doesHigherBitrateSegmentExist(
                    params.index,
                    segItem.encryptionKeyHash,
                    -1
                )
            ) {
                Logger.v("Passing through ${segItem.sourceUrl}")
                segItem.passThrough = true
            }
        }

        // On a cache miss, encryption keys and non-video segments return null at once.
        if (!cacheManager.findStreamItem(segItem)) {
            // if encryption key failed to download, pass through the error
            if (segItem.encryptionKey) {
                Logger.d("Reading-ahead processing does not substitute encryption keys! HTTP 404 response will be sent.")
                return null
            }

            // non-video segments have no alternative bitrates to read ahead from
            if (!video) {
                Logger.w("Unable to find segItem: $segItem")
                return null
            }

            var alternateSegItem: SegmentStreamItem? = null
            var preferredSegItem: SegmentStreamItem? = null

            // Video misses try the preferred bitrate first, when enabled and found by the cache
            // manager. They then try any locally cached bitrate with the same encryption key hash.
            if (config.usePreferredBitrate) {
                preferredSegItem =
                    config.segmentForPreferredBitrate(params.index, true)
                if (preferredSegItem != null && cacheManager.findStreamItem(preferredSegItem)) {
                    alternateSegItem = preferredSegItem
                    Logger.d("Reading-ahead processing returning cached preferred bitrate video segment: $alternateSegItem or $segItem")
                }
            }

            if (alternateSegItem == null) {
                alternateSegItem = getSegmentForAlternativeBitrate(
                    params.index,
                    streamItem.encryptionKeyHash,
                    -1, true
                )
                if (alternateSegItem != null) {
                    Logger.d("Reading-ahead processing returning cached alternate bitrate video segment: $alternateSegItem for $segItem")
                }
            }

            if (alternateSegItem != null) {
                segItem = alternateSegItem
            } else {
                // Both fallbacks failed; the shutdown flag only changes what is logged.
                if (shutdown) {
                    Logger.d("PlayAssure system shutting down. Stopping attempt to find preferred or alternate video streams")
                } else {
                    Logger.d("Unable to find segment in preferred or alternate video streams.\nOriginal...........: $segItem")
                    if (preferredSegItem != null) Logger.d("Preferred..........: $preferredSegItem")
                }
                return null
            }
        }
        // set cached segment on the original segment info
        if (segmentInfo.cachedSegment == null) {
            segmentInfo.cachedSegment = segItem
        }

        return segItem
    }

    /**
     * Looks for a downloaded, locally cached copy of the same 1-based segment index in another
     * audio or subtitle stream. The scan keeps the last match in list order, but stops early at
     * the stream whose uuid is the parentID of the last requested audio segment (or other segment,
     * for subtitles). Any other parent type is logged and gives null.
     */
    private suspend fun getAlternativeSegmentStreamItem(
        parentStreamItem: ParentStreamItem,
        segmentIndex: Int
    ): SegmentStreamItem? {
        var alternativeSegmentStreamItem: SegmentStreamItem? = null
        if (parentStreamItem is HlsAudioStreamItem) {
            val alternative =
                if (config.lastAudioSegmentRequested != null)  config.findItemForUuid(
                    config.lastAudioSegmentRequested?.parentID!!
                ) as ParentStreamItem
                else {
                    null
                }
            // For example, with three audio streams cached at this index and the last request
            // belonging to the second, the second is returned. With no last request, the third is
            // returned.
            for (streamItem in config.audioStreams) {
                val segmentInfo = streamItem.segments[segmentIndex - 1]
                if (segmentInfo.cachedSegment != null) {
                    if (segmentInfo.cachedSegment!!.cachedLocally && segmentInfo.cachedSegment!!.downloaded) {
                        alternativeSegmentStreamItem = segmentInfo.cachedSegment as SegmentStreamItem
                        if (alternative != null && alternative === streamItem) {
                            break
                        }
                    }
                }
            }
        } else if (parentStreamItem is SubtitleStreamItem) {
            val alternative =
                if (config.lastOtherSegmentRequested != null) {
                    config.findItemForUuid(
                        config.lastOtherSegmentRequested?.parentID!!
                    ) as ParentStreamItem
                } else {
                    null
                }
            for (streamItem in config.subtitleStreams) {
                val segmentInfo = streamItem.segments[segmentIndex - 1]
                if (segmentInfo.cachedSegment != null) {
                    if (segmentInfo.cachedSegment!!.cachedLocally && segmentInfo.cachedSegment!!.downloaded) {
                        alternativeSegmentStreamItem = segmentInfo.cachedSegment as SegmentStreamItem
                        if (alternative != null && alternative === streamItem) {
                            break
                        }
                    }
                }
            }
        } else {
            Logger.w("Logic error. Unexpected parent stream: $parentStreamItem")
        }

        if (alternativeSegmentStreamItem != null) {
            Logger.v("Alternative stream item found for ${parentStreamItem.segments[segmentIndex - 1]}")
        }

        return alternativeSegmentStreamItem
    }

    /**
     * Waits on the single-argument waitOnParseComplete for at most maxWaitInterval. A timeout is
     * swallowed, so callers must read the status again afterwards, as every caller here does.
     */
    @ExperimentalTime
    private suspend fun waitOnParseComplete(
        parsingStatus: MutableStateFlow<ParsingStatus>,
        maxWaitInterval: Duration
    ) {
        try {
            withTimeout(maxWaitInterval) {
                waitOnParseComplete(parsingStatus)
            }
        } catch(e: TimeoutCancellationException) {
            // timed out; return to the caller
        }
    }

    /**
     * Non-waiting fallback for findStreamItem. It returns null unless the main manifest is
     * Success, answers the main manifest's uuid directly, and otherwise handles only video segment
     * requests. For those it returns a cached segment from any bitrate with a matching encryption
     * key hash, or null. Sub-manifest status is not checked.
     */
    @Throws(IllegalArgumentException::class)
    private suspend fun findAnyBitrateItemForFileUrl(url: String): StreamItem? {
        if (mainManifestStatus.value == ParsingStatus.Failure) {
            Logger.d("Main manifest parsing failed")
            return null
        }

        if (mainManifestStatus.value != ParsingStatus.Success) {
            Logger.d("Main manifest parsing not completed")
            return null
        }

        Logger.d("Find any bitrate for url: $url")
        val params: StreamItemParameters = parametersForUrl(url)

        if (mainManifestItem.uuid == params.uuid) {
            return mainManifestItem
        }

        var segmentStreamItem: SegmentStreamItem?

        if (params.index > 0 && params.video) {
            val streamItem = config.findItemForUuid(params.uuid)
            segmentStreamItem = null
            if (streamItem != null) {
                if (streamItem is VideoStreamBase) {
                    if (doesHigherBitrateSegmentExist(
                            params.index,
                            streamItem.encryptionKeyHash,
                            -1
                        )
                    ) {
                        segmentStreamItem = getSegmentForAlternativeBitrate(
                            params.index,
                            streamItem.encryptionKeyHash,
                            -1,
                            true
                        )
                        // getSegmentForAlternativeBitrate with mustExist marks what it returns as
                        // downloaded, so any non-null result passes this check.
                        if (segmentStreamItem != null && segmentStreamItem.downloaded) {
                            if (config.playAssureLoggingEnabled) {
                                Logger.v(
                                    "Failsafe Bitrate found. \nRequested: ${streamItem.bitRate}" +
                                            "\nReturning: ${segmentStreamItem.bitrate}" +
                                            "\nSegmentURL: ${segmentStreamItem.sourceUrl}" +
                                            "\n\n."
                                )
                            }
                            return segmentStreamItem
                        }
                    }
                } else {
                    return null
                }
            } else {
                return null
            }
        }
        return null
    }

    /**
     * Decodes a proxy URL into the uuid of the item it addresses, plus flags. A URL without the sa
     * parameter or without any uuid parameter throws IllegalArgumentException. So do an unparsable
     * URL and a non-numeric idx or ts, because NumberFormatException is a subclass of
     * IllegalArgumentException.
     */
    @Throws(IllegalArgumentException::class)
    fun parametersForUrl(url: String) : StreamItemParameters {
        var uri = url
        if (!uri.startsWith("http")) {
            val prefix = if (uri.startsWith("/")) "" else "/"
            uri = "http://localhost.com$prefix$uri"
        }
        val urlComponents = uri.toHttpUrl()
        var hasPlayAssureTag = false

        var uuid: String? = null
        var segmentIndex = -1
        var encryption = false
        var video = false
        var mediaInitializationSection = false
        var segmentStartTime: Long = -1

        // Parameters are applied in query order. When several of eid, misid, mid and sid appear,
        // the last one supplies the uuid, while the encryption and mediaInitializationSection
        // flags stay set once seen. An idx or ts with no value gives -1.
        for (name in urlComponents.queryParameterNames) {
            when (name) {
                "sa" -> hasPlayAssureTag = true
                "idx" -> segmentIndex = urlComponents.queryParameter(name)?.toInt() ?: -1
                "ts" -> segmentStartTime = urlComponents.queryParameter(name)?.toLong() ?: -1
                "isv" -> video = true
                "eid" -> {
                    uuid = urlComponents.queryParameter(name)
                    encryption = true
                }
                "misid" -> {
                    uuid = urlComponents.queryParameter(name)
                    mediaInitializationSection = true
                }
                "mid" -> uuid = urlComponents.queryParameter(name)
                "sid" -> uuid = urlComponents.queryParameter(name)
            }
        }

        //handle a segment index request by timestamp
        if (segmentStartTime >= 0) {
            // A ts value changes the index only for a SegmentBaseStreamItem that has a timeline,
            // either directly or as a DashVideoStreamItem's implementation. The zero-based
            // position of the entry whose startTime equals ts becomes a 1-based index. With start
            // times 0, 4000 and 8000, ts 4000 gives index 2, and an unmatched ts gives -2 + 1 =
            // -1.
            uuid?.let { urlUuid ->
                var streamItem = config.findItemForUuid(urlUuid)
                if (streamItem != null) {
                    if (streamItem is DashVideoStreamItem) {
                        streamItem = streamItem.streamItemImpl
                    }

                    if (streamItem is SegmentBaseStreamItem && streamItem.timeline != null) {
                        segmentIndex = (streamItem.timeline?.withIndex()?.find {
                            it.value.startTime == segmentStartTime
                        }?.index ?: -2) + 1
                        Logger.e("Returning index $segmentIndex for time $segmentStartTime")
                    } else {
                        Logger.e("Timeline parameter in request does not match a dash stream with a timeline")
                    }
                }
            }
        }

        // The timestamp itself is not part of the returned parameters; it only replaces the index
        // above.
        uuid?.let { urlUuid ->
            if (hasPlayAssureTag) return StreamItemParameters(urlUuid, segmentIndex, encryption, video, mediaInitializationSection)
        }

        Logger.w("URL does not appear to be a valid play assure reference: $url")
        throw IllegalArgumentException("Not valid playassure url")
    }

    /**
     * Instance form of the companion check. It supplies this manager's config and cache instance
     * id, and defaults the backup level to the player's.
     */
    fun doesHigherBitrateSegmentExist(
        segmentIndex: Int,
        encryptionHash: String?, bitrate: Long,
        backupLevel: Int = config.playerBackupVideoLevel): Boolean {
        return doesHigherBitrateSegmentExist(
            segmentIndex,
            encryptionHash,
            bitrate,
            backupLevel,
            config,
            cacheManager.cacheInstanceId
        )
    }


    /**
     * Walks config.progressivePreferredVideoStreams from last to first and returns the first
     * segment at the 1-based segmentIndex that qualifies, or null. Streams with too few segments
     * are skipped, but an initialization section at that index ends the whole search.
     */
    suspend fun getSegmentForAlternativeBitrate(segmentIndex: Int, encryptionHash: String?,
                                                bitrate: Long, mustExist: Boolean = false,
                                                backupLevel: Int = config.playerBackupVideoLevel):
            SegmentStreamItem? {
        var backupLevel = backupLevel
        if (segmentIndex <= 0) {
            return null
        }

        for (preferred in config.progressivePreferredVideoStreams.asReversed()) {
            if (preferred.segments.size >= segmentIndex) {
                val segInfo = preferred.segments[segmentIndex - 1]
                // we are not requesting media init sections from alternative streams
                if (segInfo.mediaInitializationSection) {
                    return null
                }
                val segStreamItem =
                    SegmentStreamItem(
                        segInfo,
                        preferred.manifestType,
                        preferred,
                        cacheManager.cacheInstanceId
                    )
                // A negative bitrate disables filtering. Otherwise higher-bitrate streams always
                // qualify, an equal-bitrate stream qualifies only while backupLevel is above 0,
                // and each lower-bitrate stream uses up one level. At level 0, an equal or lower
                // stream ends the walk with null. For example, visiting 5M, 3M and 1M with bitrate
                // 3M and level 1, all three may be tried, and 1M lowers the level to 0. With level
                // 0, the walk ends at 3M.
                if (bitrate >= 0) {
                    if (preferred.bitRate == bitrate) {
                        if (backupLevel == 0) {
                            return null
                        }
                    } else if (preferred.bitRate < bitrate) {
                        if (backupLevel == 0) {
                            return null
                        }
                        backupLevel--
                    }
                }

                // With mustExist, the segment's own local-cache state is used without asking the
                // cache manager. The segment must also have cache requests enabled and a matching
                // encryption key hash, and it is marked downloaded. Otherwise the cache manager is
                // asked, and a found segment with a different key hash is logged and skipped.
                if (mustExist) {
                    if (segStreamItem.cachedLocally && !config.disableCacheRequests &&
                        encryptionHash == segStreamItem.encryptionKeyHash
                    ) {
                        if (!segStreamItem.downloaded) {
                            segStreamItem.downloaded = true
                        }
                        return segStreamItem
                    }
                } else {
                    if (cacheManager.findStreamItem(segStreamItem)) {
                        if (encryptionHash == segStreamItem.encryptionKeyHash) {
                            return segStreamItem
                        } else {
                            Logger.d("Alternate stream item $segStreamItem found but encryption keys differ")
                        }
                    }
                }
            }
        }

        // no cached segment found in a preferred stream
        return null
    }

    /**
     * Create an error category and send to playAssureObserver
     */
    fun createAndReportError(
        stackTraceElement: StackTraceElement,
        errorCode: PlayAssureErrorCode,
        errorMessage: String
    ) {
        // The event goes to the repository when one was given; otherwise only a log line is
        // written. The observer is notified in both cases.
        eventRepository?.run {
            val error = DefaultError(
                stackTraceElement.fileName,
                    stackTraceElement.lineNumber,
                errorCode,
                errorMessage
            )
            createDownloadErrorEvent(null, null, error)
        } ?: run {
            Logger.e("Unable to create download error event: Source ${stackTraceElement.fileName} (" +
                    "${stackTraceElement.lineNumber}) $errorCode $errorMessage")
        }
        // send error info back to the client system if observer is active
        try {
            // Both parsing codes reach the client as ManifestParsingFailureError, and
            // NETWORK_ERROR carries no message. Other codes are only logged.
            when (errorCode) {
                PlayAssureErrorCode.MANIFEST_PARSING_FAILURE -> config.playAssureObserver.reportParsingFail(
                    PlayAssureError.ManifestParsingFailureError,
                    errorMessage
                )

                PlayAssureErrorCode.SUB_MANIFEST_PARSING_FAILURE -> config.playAssureObserver.reportParsingFail(
                    PlayAssureError.ManifestParsingFailureError,
                    errorMessage
                )

                PlayAssureErrorCode.NETWORK_ERROR -> config.playAssureObserver.reportNetworkFail()
                PlayAssureErrorCode.PLAYBACK_FAILURE -> config.playAssureObserver.reportPlaybackFail(
                    PlayAssureError.PlaybackFailureError,
                    errorMessage
                )

                else -> Logger.e("Unexpected error code $errorCode. Unable to report to PlayAssure Observer!")
            }
        } catch (e: Exception) {
            // Exceptions thrown by client observer code are logged and dropped, so reporting never
            // fails the lookup or parse that called it.
            Logger.w("Exception caught from client code reporting to PlayAssure Observer: $errorCode, $errorMessage")
        }
    }

    companion object {
        /**
         * Boolean form of the mustExist walk in getSegmentForAlternativeBitrate. It uses the same
         * order, bitrate and backup-level rules, and the same early stop at an initialization
         * section. It relies only on each segment's own cached state, never on the cache manager,
         * and is not a suspend function.
         */
        fun doesHigherBitrateSegmentExist(
            segmentIndex: Int, encryptionHash: String?, bitrate: Long, backupLevel: Int,
            config: PlayAssureConfigImpl, cacheInstanceId: String): Boolean
        {
            var backupLevel = backupLevel
            if (segmentIndex <= 0) {
                return false
            }
            for (preferred in config.progressivePreferredVideoStreams.asReversed()) {
                if (preferred.segments.size >= segmentIndex) {
                    val segInfo = preferred.segments[segmentIndex - 1]
                    // we are not requesting media init sections from alternative streams
                    if (segInfo.mediaInitializationSection) {
                        return false
                    }
                    val segStreamItem =
                        SegmentStreamItem(
                            segInfo, preferred.manifestType,
                            preferred, cacheInstanceId
                        )
                    if (bitrate >= 0) {
                        if (preferred.bitRate == bitrate) {
                            if (backupLevel == 0) {
                                return false
                            }
                        } else if (preferred.bitRate < bitrate) {
                            if (backupLevel == 0) {
                                return false
                            }
                            backupLevel--
                        }
                    }

                    if (segStreamItem.cachedLocally && !config.disableCacheRequests &&
                        encryptionHash ==
                        segStreamItem.encryptionKeyHash
                    ) {
                        if (!segStreamItem.downloaded) {
                            segStreamItem.downloaded = true
                        }
                        return true
                    }
                }
            }
            return false
        }
    }
}
