package com.briridor.playassure.internal.cache

import com.briridor.common.data.events.errorcategories.PlayAssureErrorCategory
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.common.repository.interfaces.IEventRepository
import com.briridor.common.utility.Logger
import com.briridor.playassure.PlayAssureConfigImpl
import com.briridor.playassure.internal.download.BandwidthStatisticsInterceptor
import com.briridor.playassure.internal.download.BaseDownloader
import com.briridor.playassure.internal.download.DownloadResponse
import com.briridor.playassure.internal.manifeststream.ParentStreamItem
import com.briridor.playassure.internal.manifeststream.SegmentInfo
import com.briridor.playassure.internal.manifeststream.SegmentStreamItem
import com.briridor.playassure.internal.manifeststream.StreamItem
import com.briridor.playassure.internal.manifeststream.StreamParsingManager
import com.briridor.playassure.internal.manifeststream.VideoStreamBase
import com.briridor.playassure.internal.utility.PlayAssureDiskUtils
import com.briridor.playassure.proxy.MirroredSource
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlin.io.use
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * The CacheManager performs two main functions: return segments to the player when requested locally, and download
 * segments for future playback to fill the lookahead.
 *
 * The CacheManager will do no work on it's own, except when externally called. It is up to the owner to schedule updates to the cache.
 *
 *
 * @param config Access to the configuration object
 * @param eventRepository Optional repository for reporting error events
 * @param readAheadDispatcher Dispatcher for read-ahead processing and reporting
 * @param cacheDownloader Optional downloader instance for use in cache maintenance. If null a downloader will be created.
 * @param priorityDownloader Optional downloader instance for use in serving player requests. If null a downloader will be created.
 */
class CacheManager internal constructor(
    internal val config: PlayAssureConfigImpl,
    private val eventRepository: IEventRepository? = null,
    private val readAheadDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val cacheDownloader: BaseDownloader? = null,
    private val priorityDownloader: BaseDownloader? = null
) {
    companion object {
        internal const val LOG_EVERY_N_CACHE_HITS = 50
    }

    // Serve requests from this downloader, so we can meet minimum segment download
    private val prioritySegmentDownloader = priorityDownloader ?: BaseDownloader(
        5,
        5,
        httpInterceptor = BandwidthStatisticsInterceptor(config, javaClass.name + "(priority)")
    )

    // Background "fill-the-cache" downloader
    internal val cacheMaintenanceDownloader: BaseDownloader = cacheDownloader ?: BaseDownloader(
        1,
        3,
        httpInterceptor = BandwidthStatisticsInterceptor(config, javaClass.name + "(cache)")
    )

    /**
     * The current preferred bitrate used for reading ahead processing
     */
    private var currentPreferredVideoStream: VideoStreamBase? = null

    // set on shutdown
    internal var isShutdown: Boolean = false

    // a unique identifier for this cache
    val cacheInstanceId: String = UUID.randomUUID().toString()

    internal var downloadStarted: Long = -1L

    /**
     * This counts video segment cache hits and drives how often cache hits are reported.
     */
    val cacheHitCount = AtomicInteger(0)

    /**
     * Keep track of network availability directly.
     * When the network becomes reachable, queued requests are reported.
     */
    @get:Synchronized
    @set:Synchronized
    internal var networkCurrentlyReachable = false
        set(value) {
            // Every assignment of true launches a report pass, even when the value was already
            // true. The pass does nothing unless networkWasUnavailable is set, so repeated true
            // values only cost a coroutine launch. The launch happens before the field is written,
            // so the pass can start before the new value is visible.
            if (value) {
                CoroutineScope(readAheadDispatcher).launch {
                    makeNetworkAvailableAndReportPendingRequestItems()
                }
            }

            field = value
        }

    /**
     * Set when network is unavailable so that pending requests can be reported once the network is available again
     */
    internal var networkWasUnavailable = false

    /**
     * Stored Pending Request StreamItems so we can send them to reportItemRequested after network is restored
     */
    internal var pendingRequestItems: MutableList<SegmentStreamItem> = ArrayList()
    /**
     * This mutex guards pendingRequestItems together with the clearing of networkWasUnavailable in
     * the report pass.
     */
    internal val pendingRequestItemsMutex = Mutex()

    /**
     * Attempts to find and return the specified segment from the local cache.
     *
     * @param streamItem - The [StreamItem] to look for and return.
     * @param report Indicates the request comes from the player: the priority downloader is used and the item is
     * reported as requested.
     * @return False if the requested resource could not be provided, true if the resource exists in the cache or was
     * downloaded successfully.
     */
    suspend fun findStreamItem(streamItem: StreamItem, report: Boolean = true): Boolean {
        Logger.d("Cache find request started: ${streamItem.sourceUrl.hashCode()}")
        // A cancelled caller gets false before any state is touched.
        if (!coroutineContext.isActive) return false

        if (downloadStarted < 0L)
            downloadStarted = System.currentTimeMillis()

        // don't look for or add anything if shutting down
        if (isShutdown) {
            return false
        }

        // Every item that gets past the shutdown check is tagged with this cache's id, including
        // cache hits.
        streamItem.cacheInstanceId = cacheInstanceId
        var result = false

        // check cache for file
        if (streamItem.cachedLocally && streamItem.downloaded) {
            if (config.disableCacheRequests) {
                if (config.playAssureLoggingEnabled)
                    Logger.d("Found stream cache-hit but cache requests are disabled. item: ${streamItem.sourceUrl}")
                return true
            } else {
                if (config.playAssureLoggingEnabled)
                    Logger.d("Found stream cache-hit. item: ${streamItem.sourceUrl}")

                // This must run before lastCacheHit is stamped below, because
                // updateCacheSegmentCounts treats a lastCacheHit of -1 as the first hit. Reversing
                // the order would stop the lookahead count from ever being decremented.
                if (streamItem is SegmentStreamItem) {
                    if (streamItem.video) {
                        //NOT a passThrough item, but is allocated to our cache
                        updateCacheSegmentCounts(streamItem)
                    }
                }

                //local cache hit
                streamItem.lastCacheHit = System.currentTimeMillis()

                if (report) {
                    //check if this is cache hit that can use a progress report (reduce the number of post messages)
                    //fire every LOG_EVERY_N_CACHE_HITS
                    val reportReadThrough = ((cacheHitCount.get() % LOG_EVERY_N_CACHE_HITS) == 0)
                    if (reportReadThrough) {
                        reportItemRequested(streamItem)
                    }
                }
                return true
            }
        } else if (networkWasUnavailable) {
            //not cached, but network is unavailable. Allow lower layers to find alternatives
            if (config.playAssureLoggingEnabled)
                Logger.v("Network unavailable. Will look for alternative stream for item: ${streamItem.sourceUrl}")
            // The method returns false rather than downloading, so callers can look for an
            // alternative stream while the network is down.
            return false
        } else if (streamItem.skipDownloads) {
            // cache manager should NEVER attempt to download in-line streams
            throw IllegalStateException("Inline stream item should not be downloaded here.")
        } else {
            if (!coroutineContext.isActive) {
                return false
            } else {
                // check to see if we should skip this download
                if (!report && skipStreamItemWrite(streamItem)) {
                    Logger.v("Skipped lookahead download. Suitable segment now exists. StreamItem: $streamItem")
                    return true
                } else {
                    Logger.d("Disk space before download of ${streamItem.sourceUrl.hashCode()}:  ${PlayAssureDiskUtils.availableDiskSpaceLogFormat()}")

                    // mirror to player if, and only if, these request come from player.
                    val mirror = report && config.mirrorSource

                    // player requests use the priority downloader
                    val downloader = if (report) {
                        // The priority downloader serves player requests so that they do not queue
                        // behind lookahead downloads.
                        prioritySegmentDownloader
                    } else {
                        cacheMaintenanceDownloader
                    }
                    // download stream item
                    val downloadResult = downloadStreamItem(
                        streamItem = streamItem,
                        downloader = downloader,
                        forPlayer = report,
                        mirror = mirror
                    )

                    // result is download success
                    result = downloadResult.success
                    // passThrough may have been set during the download by the disk space check,
                    // so a player request that ran out of space skips the write here as well.
                    if (result) {
                        // write to disk unless passing through or mirroring
                        if (!(streamItem.passThrough || mirror)) {
                            // make sure we don't need to skip this item
                            if (!skipStreamItemWrite(streamItem)) {
                                // allow external component to perform disk IO - on separate dispatcher
                                config.postProcessDiskWrite(
                                    streamItem,
                                    downloadResult.bytesDownloaded,
                                    !report
                                )
                            } else {
                                // This returns before reportItemRequested and the completion log,
                                // even for player requests.
                                return true
                            }
                        }

                        // Only player requests are reported, and only after the disk write has
                        // been handed off.
                        if (report) {
                            reportItemRequested(streamItem)
                        }
                    } else if (!streamItem.passThrough && !mirror) {
                        // A failed download that was meant for disk has any partial file removed.
                        // Mirrored and pass-through items never had a local file written by this
                        // path.
                        streamItem.localFilePath?.let { localPath ->
                            if (PlayAssureDiskUtils.deleteFile(localPath))
                                Logger.v("Removed partial download for file: $localPath")
                        }
                    }
                }
            }
        }

        Logger.d("Cache find request complete: ${streamItem.sourceUrl.hashCode()}")
        return result
    }

    /**
     * Update Cache Segment Counts for a video segment that was found in the cache
     *
     * @param segmentStreamItem - the SegmentStreamItem in question
     *
     */
    fun updateCacheSegmentCounts(segmentStreamItem: SegmentStreamItem) {
        // "cache hit 'edge' detection
        cacheHitCount.incrementAndGet()
        // A lastCacheHit of -1 marks an item never served from cache, so only the miss-to-hit
        // transition frees a lookahead slot. Later hits on the same item only advance
        // cacheHitCount.
        if (segmentStreamItem.lastCacheHit == -1L) {
            //if we avoided adding another due to limit, but this one did get loaded, let's log
            if (config.playAssureLoggingEnabled && config.lookAheadMaximumVideoSegmentDownloadCountReached) {
                Logger.v("Additional segment may be cached.")
            }

            //only detect when the cache hit goes from miss -> hit
            config.lookAheadSegmentDownloadCount--

            //lookAheadSegmentDownloadCount should never be < 0, reset it if it is
            if (config.lookAheadSegmentDownloadCount < 0) {
                Logger.e("Bookkeeping error, lookahead segment download count went negative, resetting to 0.")
                config.lookAheadSegmentDownloadCount = 0
            }
        }
    }

    /**
     * Download the stream item, either to disk or as a mirrored or pass-through source.
     *
     * @param streamItem The StreamItem reference that is used to obtain the URI for downloading
     * @param downloader The downloader used for the request
     * @param forPlayer Indicates if the download should be logged as an error (true) or warning (false) if the download fails.
     * Set to true when returning data to the player, and false for cache maintenance.
     * @param mirror Indicates if the response should be mirrored to the player
     * @return The result of download operation
     */
    private suspend fun downloadStreamItem(
        streamItem: StreamItem,
        downloader: BaseDownloader,
        forPlayer: Boolean,
        mirror: Boolean
    ): CacheResult {
        var downloadResult = CacheResult(false, 0)
        // A download is never attempted while the network is flagged unavailable or the caller is
        // cancelled. The result then stays a failure with zero bytes.
        if (networkWasUnavailable || !coroutineContext.isActive) {
            Logger.d("Download stream cannot execute - network unavailable or cancelling")
            return downloadResult
        }

        try {
            // attempt to download the file directly from the URI
            streamItem.cacheInstanceId = cacheInstanceId

            var builder = Request.Builder().apply {
                tag(streamItem)
                url(streamItem.sourceUrl)
            }

            //check if partial data is being requested
            if (streamItem is SegmentStreamItem && streamItem.singleSegment) {
                val startByte = streamItem.byteRangeStart
                // The Range end is inclusive. For example, a start of 1000 and a length of 500
                // give "bytes=1000-1499".
                val endByte = startByte + streamItem.byteRangeLength - 1
                builder = builder.addHeader("Range", "bytes=$startByte-$endByte")
            }

            val request = builder.build()

            Logger.v("Attempting to download stream item from: " + streamItem.sourceUrl + " to " +
                    streamItem.localFilePath)

            val downloadResponse: DownloadResponse = downloader.downloadToBuffer(request)

            // Make sub-manifest files exempt from checking disk size
            if (streamItem.type != StreamItemType.SubManifest) {
                // headroom is in megabytes and is converted to bytes. For example, a headroom of
                // 50 requires 52,428,800 bytes free beyond the expected size.
                if (!PlayAssureDiskUtils.diskSpaceAvailable(
                        downloadResponse.expectedSize,
                        config.headroom * 1024L * 1024L
                    )
                ) {
                    // mark as pass through so we don't continue to check cause we are unable to cache
                    streamItem.passThrough = true
                    // At this point passThrough is already set, so lookahead abandons the item
                    // here. A player request falls through to the pass-through branch below and is
                    // served straight from the response.
                    if (!forPlayer) {
                        // The response is never read on this path, so it is closed here to release
                        // the connection.
                        downloadResponse.source.close()
                        Logger.d("Insufficient available disk space for ${streamItem.sourceUrl}, cache processing will be cancelled.")
                        return downloadResult
                    } else {
                        Logger.d("Insufficient available disk space for ${streamItem.sourceUrl}, passing through request to player.")
                    }
                }
            }

            // mirrored and pass-through items are served directly from the response source
            if ((mirror && streamItem.type != StreamItemType.SubManifest) || streamItem.passThrough) {
                // Only mirrored items that are not sub-manifests, and pass-through items, reach
                // this branch. A mirrored sub-manifest that is not pass-through is written to disk
                // instead.
                if (mirror) {
                    streamItem.mirroredSource = MirroredSource(downloadResponse.source)
                    Logger.v(
                        "MirroredSource created for URL: ${streamItem.sourceUrl}, size" +
                                " ${downloadResponse.source}."
                    )
                } else {
                    streamItem.passThroughSource = downloadResponse.source
                    Logger.v(
                        "Pass Through Source created for URL: " + streamItem.sourceUrl
                                + ", size " + downloadResponse.source + "."
                    )
                }

                streamItem.contentExpectedSize = downloadResponse.expectedSize

                // The response source is not closed here. The stream item now holds it as its
                // mirrored or pass-through source.
                return CacheResult(true, downloadResponse.expectedSize)
            } else {
                // Disk space checks have passed: write response from server to disk
                downloadResponse.source.use { okioBufferedSource ->
                    // process and save content
                    val bytesDownloaded = streamItem.processAndSave(okioBufferedSource, downloadResponse.expectedSize)

                    // Success needs at least one byte written and an item that is cached locally.
                    // A zero-byte result stays a failure, and findStreamItem then deletes the
                    // local file.
                    if (bytesDownloaded > 0L && streamItem.cachedLocally) {
                        // make sure we've mark this file as "downloaded"
                        streamItem.downloaded = true
                        downloadResult = CacheResult(true, bytesDownloaded)
                    }
                }
            }
        } catch (e: Exception) {
            // stackTrace[0] is the location where this Throwable was created, inside this method.
            // Its file and line are attached to the error event.
            val currentLocation = Throwable().stackTrace[0]
            val errorMessage = "Failed to download segment from: $streamItem - ${e.message}"

            val errorCode = PlayAssureErrorCategory.PlayAssureErrorCode.SEGMENT_CREATION_FAILURE

            if (eventRepository == null) {
                Logger.e(
                    "Unable to create download ${if (forPlayer) "error" else "warning"} event: Source ${currentLocation.fileName} " +
                            "(${currentLocation.lineNumber}) $errorCode $errorMessage"
                )
            } else {
                val playAssureError = PlayAssureErrorCategory.DefaultError(
                    currentLocation.fileName,
                    currentLocation.lineNumber,
                    errorCode,
                    errorMessage
                )

                if (forPlayer) {
                    Logger.e("Failed to download segment from: " + streamItem.sourceUrl + " (" + streamItem.sourceUrl.hashCode() + ") " + e.message)
                    eventRepository.createDownloadErrorEvent(null, null, playAssureError)
                } else {
                    Logger.w("Failed to download segment from: " + streamItem.sourceUrl + " (" + streamItem.sourceUrl.hashCode() + ") " + e.message)
                    eventRepository.createDownloadWarningEvent(null, null, playAssureError)
                }
            }
        }
        // Any exception is reported and swallowed above, so callers see only a false result.
        return downloadResult
    }

    /**
     * Report readthrough results
     */
    suspend fun reportItemRequested(streamItem: StreamItem): Unit = withContext(readAheadDispatcher) {
        // Reporting always runs on the read-ahead dispatcher, whatever the caller's context.
        readAheadForRequestedItem(streamItem)
    }

    internal suspend fun makeNetworkAvailableAndReportPendingRequestItems() {
        // check if network requests have been requested
        val temporaryPendingRequestItems: MutableList<SegmentStreamItem> = ArrayList()
        // The pending items are copied and networkWasUnavailable is cleared under the lock.
        // Reporting then happens outside the lock, so the mutex is not held across the dispatcher
        // switches in reportItemRequested.
        pendingRequestItemsMutex.withLock {
            if (networkWasUnavailable) {
                // network is now available
                networkWasUnavailable = false

                // copy list, and then continue work outside of lock
                temporaryPendingRequestItems.addAll(pendingRequestItems)
                pendingRequestItems.clear()
            }
        }

        // There is nothing to report when the network was never marked unavailable or nothing was
        // queued.
        if (temporaryPendingRequestItems.isEmpty()) {
            return
        }

        if (config.playAssureLoggingEnabled)
            Logger.v("Network connected and ready to process queued look-ahead requests.\nStreamItems:\n$temporaryPendingRequestItems")

        temporaryPendingRequestItems.forEach {
            reportItemRequested(it)
        }
    }

    /**
     * Perform the necessary prep and launch a coroutine that will process reading ahead segments
     *
     * @param segmentStreamItem The current segment that has recently been reported as requested
     * @param cacheProcessingControl The controlling object for this job
     */
    internal suspend fun prepareForReadAheadProcessing(
        segmentStreamItem: SegmentStreamItem,
        cacheProcessingControl: CacheProcessingControl
    ) = withContext(readAheadDispatcher) {
        // make sure we're not shutting down
        if (isShutdown) {
            Logger.v(
                "CacheProcessingControl: Job for ${cacheProcessingControl.name} not launched. Shutting down."
            )
            return@withContext
        }

        // make sure the network is acceptable for this processing
        if (config.networkUnacceptable) {
            Logger.v(
                "CacheProcessingControl: Job for ${cacheProcessingControl.name} not launched. Network unacceptable."
            )
            return@withContext
        }

        // make sure we have a look-ahead segment count of >= 1
        if (config.lookAheadSegmentCount <= 0) {
            Logger.v(
                "CacheProcessingControl: Job for ${cacheProcessingControl.name} not launched. Lookahead segment " +
                        "count is <= 0."
            )
            return@withContext
        }

        // check to see if we should be continuing look-ahead processing
        if (!config.continueReadAheadProcessing(cacheMaintenanceDownloader)) {
            Logger.v(
                "CacheProcessingControl: Job for ${cacheProcessingControl.name} not launched. Read-ahead" +
                        " processing is not continuing."
            )
            return@withContext
        }

        // The method returns silently, with no log, when the parent is missing or is not a
        // ParentStreamItem.
        val parentStreamItem =
            config.findItemForUuid(segmentStreamItem.parentID) as? ParentStreamItem ?: return@withContext

        // next we check the process state
        if (!parentStreamItem.shouldContinueLookaheadProcessing) {
            Logger.v(
                "CacheProcessingControl: Job for ${cacheProcessingControl.name} not launched. Parent stream " +
                        "processing status is ${parentStreamItem.processingStatus}."
            )
            return@withContext
        }

        // check to see that we've met the minimum startingIndex that we're wanting to see before look-ahead processing
        // always allow closed captions
        if (segmentStreamItem.index > 0 && segmentStreamItem.index < config.minimumStartingIndex &&
            segmentStreamItem.manifestType != ManifestType.ManifestTypeCC
        ) {
            // An index of 0 and closed captions always proceed. For example, with
            // minimumStartingIndex 3, indexes 1 and 2 are held back, and 0 and 3 onward continue.
            Logger.v(
                "CacheProcessingControl: Job for ${cacheProcessingControl.name} not launched. Have not seen " +
                        "enough segments yet."
            )
            return@withContext
        }

        // check again before launching
        if (!config.continueReadAheadProcessing(cacheMaintenanceDownloader)) {
            // This repeats the earlier check right before launching, so the decision reflects the
            // state after the parent and index checks.
            Logger.v(
                "CacheProcessingControl: Job for ${cacheProcessingControl.name} not launched. Read-ahead" +
                        " processing is not continuing."
            )
            return@withContext
        }

        // we can continue, launch and begin processing look-ahead requests
        cacheProcessingControl.job = CoroutineScope(readAheadDispatcher).launch(
            block = { launchReadAheadProcessing(
                cacheProcessingControl,
                segmentStreamItem
            ) }
        )
    }

    /**
     * Run read-ahead processing for the given segment on the read-ahead dispatcher
     */
    internal suspend fun performReadAheadProcessing(
        segmentStreamItem: SegmentStreamItem,
        cacheProcessingControl: CacheProcessingControl
    ): Unit = withContext(readAheadDispatcher) {
        performReadAheadProcessingBody(this, cacheProcessingControl, segmentStreamItem)
    }

    /**
     * Find Eligible Segment Information: runs the segment look up on the read-ahead dispatcher
     *
     * @param sourceStreamItem - Parent Stream Item that contains all segments
     * @param startingIndex - Starting segment index, should be the stream item after the current
     * @param count - Maximum count of segments that can be returned
     *
     * @return Pair of the eligible segment information and an index from the look up
     */
    internal suspend fun findEligibleSegmentInfo(
        sourceStreamItem: ParentStreamItem,
        startingIndex: Int,
        count: Int
    ): Pair<List<SegmentInfo>, Int> = withContext(readAheadDispatcher) {
        return@withContext findEligibleSegmentInfoBlock(sourceStreamItem, startingIndex, count)
    }

    @Synchronized
    internal fun updateCurrentPreferredBitrate(videoStreamBase: VideoStreamBase) {
        currentPreferredVideoStream?.let {
            // A mismatch with the configured preferred stream is only logged and does not change
            // which stream is kept.
            if (videoStreamBase != config.preferredVideoStream) {
                Logger.e("Expected last preferred video stream to be the same as preferred video stream!")
            }

            // The stored stream changes only when normalizedBitrate differs. A different stream
            // with the same bitrate leaves the earlier object in place.
            if (currentPreferredVideoStream?.normalizedBitrate != videoStreamBase.normalizedBitrate) {
                if (config.playAssureLoggingEnabled)
                    Logger.v("Preferred video stream has changed. Bitrate changed from " +
                            "${currentPreferredVideoStream?.normalizedBitrate} to ${videoStreamBase.normalizedBitrate}.")
                currentPreferredVideoStream = videoStreamBase
            }

            return
        }

        // not set, set it
        currentPreferredVideoStream = videoStreamBase

        if (config.playAssureLoggingEnabled)
            Logger.v("Using bitrate ${videoStreamBase.normalizedBitrate} for reading-ahead processing of preferred video stream.")
    }

    /**
     * Return the [CacheProcessingControl] object required to process the specified stream [item]
     */
    internal fun getCacheProcessingControlFromStreamItem(item: StreamItem): CacheProcessingControl {
        // Items are routed by manifest type. Bitrate manifests go to the video control, audio
        // manifests to the audio control, and all others share one control.
        return if (item.manifestType == ManifestType.ManifestTypeBitrate) {
            config.videoStreamCacheProcessingControl
        } else if (item.manifestType == ManifestType.ManifestTypeAudio) {
            config.audioStreamCacheProcessingControl
        } else {
            config.otherStreamCacheProcessingControl
        }
    }

    /**
     * Checks to see if we should continue storing a segment
     *
     * It is possible given out of order downloading that a segment will get downloaded multiple times.
     * This function will make sure that we only write one segment for a given bitrate and index location.
     *
     * @param streamItem - The item that we are storing to internal storage
     * @return true if we should skip saving segment to disk
     */
    fun skipStreamItemWrite(streamItem: StreamItem): Boolean {
        if (streamItem is SegmentStreamItem) {
            // Only video media segments can be skipped, and init sections and other items are
            // never skipped. The casts below throw if the parent is missing or is not a
            // VideoStreamBase.
            if (streamItem.video && !streamItem.mediaInitializationSection) {
                // Get relevant info from stream.  Requires correct cast
                val pItem = config.findItemForUuid(streamItem.parentID) as ParentStreamItem
                val videoStream = pItem as VideoStreamBase

                // Check to see if preferred or backup video segment exists
                return StreamParsingManager.doesHigherBitrateSegmentExist(
                    streamItem.index,
                    pItem.encryptionKeyHash,
                    videoStream.bitRate,
                    config.lookAheadBackupVideoLevel,
                    config,
                    cacheInstanceId
                )
            }
        }

        return false
    }

    /**
     * Shutdown active sessions
     * Prevent any additional sessions from being created
     */
    @Synchronized
    fun shutdown() {
        // Repeated calls do nothing after the first one.
        if (isShutdown) {
            return
        }

        // The flag is set before cancelling, so findStreamItem and prepareForReadAheadProcessing
        // refuse new work from this point on.
        isShutdown = true

        // cancel all scheduled and in progress download jobs
        config.cancelCacheProcessingJobs(CacheProcessingControl.CancellationReason.SHUTTING_DOWN)
    }
}
