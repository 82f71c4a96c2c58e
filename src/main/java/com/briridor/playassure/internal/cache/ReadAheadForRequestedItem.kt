package com.briridor.playassure.internal.cache

import com.briridor.common.utility.Logger
import com.briridor.playassure.internal.manifeststream.SegmentStreamItem
import com.briridor.playassure.internal.manifeststream.StreamItem
import com.briridor.playassure.internal.manifeststream.VideoStreamBase

import kotlinx.coroutines.sync.withLock

/**
 * For a given request, check the cache ahead processor to determine if we should start background readAhead processing.
 * While the network is unreachable, the item is queued instead of being processed. Otherwise, check to
 * determine if the processor is already in progress for this item. If so, just return, otherwise
 * prepare readAhead processing for this item.
 */
internal suspend fun CacheManager.readAheadForRequestedItem(streamItem: StreamItem) {
    // Only non-key segment requests drive read-ahead; any other item returns with no effect.
    if (streamItem is SegmentStreamItem && !streamItem.encryptionKey) {
        if (!networkCurrentlyReachable) {
            if (config.playAssureLoggingEnabled) {
                Logger.v(
                    "Reading-ahead SKIPPED while network is unreachable"
                )
            }
            pendingRequestItemsMutex.withLock {
                // Only the first request seen during an outage is queued; the flag stays set until
                // the network returns, so later requests in the same outage are not queued.
                if (!networkWasUnavailable) {
                    networkWasUnavailable = true
                    // Queue this item to potentially continue "readAhead" processing once the network becomes available
                    if (!pendingRequestItems.contains(streamItem)) {
                        pendingRequestItems.add(streamItem)
                    }
                }
            }
            // Returning here skips the index-gap cancel and the job start, so nothing is fetched
            // while unreachable.
            return
        } else if (networkWasUnavailable) {
            // Network has become reachable following a period of unavailability.
            makeNetworkAvailableAndReportPendingRequestItems()
        }
        // A var because a segment of the same index at the preferred bitrate may replace it below.
        var readAheadItem: SegmentStreamItem = streamItem
        // Determine if the readAheadItem being processed is ahead of the current cacheProcessing index. If it is,
        // cancel any current processor.
        val cacheProcessingControl = getCacheProcessingControlFromStreamItem(streamItem)
        // When this call reports a gap it also resets the control's indices. The cancel must come
        // before the job check below so that a fresh job can start from the requested index.
        if (cacheProcessingControl.playerAheadOfCache(streamItem)) {
            config.cancelCacheProcessingJobs(CacheProcessingControl.CancellationReason.INDEX_GAP)
        }

        if (config.usePreferredBitrate) {
            // If this item is not currently the preferred bitrate, find it and set it to preferredBitrate
            val currentRequestItemParent = config.findItemForUuid(readAheadItem.parentID) as? VideoStreamBase
            if (currentRequestItemParent != null) {
                val preferredSegment = config.segmentForPreferredBitrate(readAheadItem.index)
                // Swap only when the preferred segment belongs to a different parent; the same
                // parent means the request is already at the preferred bitrate.
                if (preferredSegment != null && preferredSegment.parentID != readAheadItem.parentID) {
                    readAheadItem = preferredSegment
                    val newPreferredVideoStreamBase = config.findItemForUuid(readAheadItem.parentID) as? VideoStreamBase
                    if (newPreferredVideoStreamBase != null) {
                        updateCurrentPreferredBitrate(newPreferredVideoStreamBase)
                    }
                }
            }
        }

        if (!config.networkUnacceptable && config.continueReadAheadProcessing(cacheMaintenanceDownloader, readAheadItem)) {
            // Check if the correct bitrate collection job is already running before deciding if we should
            // instantiate a new cache downloading job.
            if (cacheProcessingControl.job == null || cacheProcessingControl.job?.isActive == false) {
                prepareForReadAheadProcessing(readAheadItem, cacheProcessingControl)
            } else {
                Logger.v("CacheProcessingControl: Job for ${cacheProcessingControl.name} already running.")
            }
        }
    }
}
