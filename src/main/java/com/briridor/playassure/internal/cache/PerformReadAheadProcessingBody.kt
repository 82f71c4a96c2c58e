package com.briridor.playassure.internal.cache

import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.utility.Logger
import com.briridor.playassure.internal.manifeststream.ParentStreamItem
import com.briridor.playassure.internal.manifeststream.SegmentStreamItem
import com.briridor.playassure.internal.manifeststream.VideoStreamBase
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock

/**
 * Runs read-ahead processing within [scope] for the parent stream of [segmentStreamItem],
 * caching eligible segments that follow it.
 */
internal suspend fun CacheManager.performReadAheadProcessingBody(
    scope: CoroutineScope,
    cacheProcessingControl: CacheProcessingControl,
    segmentStreamItem: SegmentStreamItem,
) {
    // give up if coroutine was cancelled since it was scheduled
    if (!scope.coroutineContext.isActive) {
        Logger.v("CacheProcessingControl: Job for ${cacheProcessingControl.name} is no longer active.")
        return
    }
    // give up if network is unacceptable
    if (config.networkUnacceptable) {
        Logger.v("CacheProcessingControl: Job for ${cacheProcessingControl.name} finishing. Network unacceptable.")
        return
    }

    var readAheadIndicated = false
    var readBackIndicated = false
    val LOOKAHEAD_STARTING_INDEX_OFFSET = 1 // offset from the caller item's index where lookahead starts
    // Record the direction of the request relative to the previous caller index before that index
    // is overwritten.
    if (segmentStreamItem.index >= cacheProcessingControl.startingIndex) {
        readAheadIndicated = true
    } else if (segmentStreamItem.index < cacheProcessingControl.startingIndex) {
        readBackIndicated = true
    }
    cacheProcessingControl.startingIndex = segmentStreamItem.index
    // Lookahead starts one past the caller's index, and the search below adds one more: a caller
    // at index 10 stores 10 and searches from 12.
    val startingIndex = cacheProcessingControl.startingIndex + LOOKAHEAD_STARTING_INDEX_OFFSET

    // give up if coroutine was cancelled
    if (!scope.coroutineContext.isActive) {
        Logger.v("CacheProcessingControl: Job for ${cacheProcessingControl.name} is no longer active.")
        return
    }

    // finish if neither +/- indicated
    if (!readAheadIndicated && !readBackIndicated) {
        return
    } else if (startingIndex < config.minimumStartingIndex && segmentStreamItem.manifestType != ManifestType.ManifestTypeCC) {
        // skip looking ahead if we haven't seen enough segments yet
        Logger.v("CacheProcessingControl: Job for ${cacheProcessingControl.name} finishing. Have not seen enough segments yet.")
        return
    }

    val parentStream = config.findItemForUuid(segmentStreamItem.parentID)
    if (parentStream !is ParentStreamItem) {
        Logger.e("CacheProcessingControl: Job for ${cacheProcessingControl.name} finishing. Parent stream not found for segment $segmentStreamItem.")
        return
    } else if (parentStream.segments.size == 0) {
        Logger.v("CacheProcessingControl: Job for ${cacheProcessingControl.name} finishing. Parent stream segment count is 0.")
        return
    } else if (!parentStream.shouldContinueLookaheadProcessing) {
        Logger.v("CacheProcessingControl: Job for ${cacheProcessingControl.name} finishing. Parent stream lookahead processing is complete.")
        return
    }

    // Record the time the first segment was requested for the parent
    if (parentStream.firstRequestedDate < 0) {
        parentStream.firstRequestedDate = System.currentTimeMillis()
    }

    // Get the relevant segments
    val lookaheadDownloadCount = Math.min(config.lookAheadSegmentCount, config.lookAheadMaximumVideoSegmentDownloadCount - config.lookAheadSegmentDownloadCount)
    val (lookaheadCandidates, foundAlternative) = findEligibleSegmentInfo(parentStream, startingIndex+1, lookaheadDownloadCount)
    // Set once, when processing first reaches candidate selection for this parent.
    if (parentStream.processingStarted < 0) {
        parentStream.processingStarted = System.currentTimeMillis()
    }

    // If there are no eligible segments, finish while lookahead processing should continue for the parent,
    // otherwise cancel the job.
    if (lookaheadCandidates.isEmpty()) {
        if (parentStream.shouldContinueLookaheadProcessing) {
            // Finalizing can clear shouldContinueLookaheadProcessing, so it is checked again; if
            // cleared, the job falls through to cancellation.
            parentStream.finalizeSegmentCount(config, foundAlternative)
            if (parentStream.shouldContinueLookaheadProcessing) {
                Logger.v("CacheProcessingControl: Job for ${cacheProcessingControl.name} finishing. No eligible candidates found.")
                return
            }
        }
        cacheProcessingControl.cancelJob(CacheProcessingControl.CancellationReason.PROCESSING_COMPLETE)
        Logger.v("CacheProcessingControl: Job for ${cacheProcessingControl.name} cancelled. Reading-ahead processing completed previously for parent: " + parentStream)
        return
    }

    Logger.v("CacheProcessingControl: Job for ${cacheProcessingControl.name} processing ${lookaheadCandidates.size} (${lookaheadCandidates.first().index} - ${lookaheadCandidates.last().index}) items for parent: " + parentStream)
    var networkIssue = false
    var lookaheadCandidateCreatedItemCount = 0
    for (candidateInfo in lookaheadCandidates) {
        // track the coroutine overall and continue each loop only when active.
        if (!scope.coroutineContext.isActive) {
            Logger.v("CacheProcessingControl: Job for ${cacheProcessingControl.name} is no longer active.")
            return
        }
        // Connection failure. No reason to evaluate further candidate segments.
        if (config.networkUnacceptable) {
            Logger.v("CacheProcessingControl: Job for ${cacheProcessingControl.name} finishing. Network unacceptable.")
            return
        }

        // Skip existing items
        if (candidateInfo.cachedSegment != null) {
            continue
        }
        // We are being shut down so stop immediately
        if (isShutdown) {
            Logger.v("CacheProcessingControl: Job for ${cacheProcessingControl.name} finishing. Shutting down.")
            return
        }
        // Insert the stream item. Must await since it returns a boolean state required for further processing
        val candidateStreamItem = SegmentStreamItem(candidateInfo, segmentStreamItem.manifestType, parentStream, cacheInstanceId)
        val result = findStreamItem(candidateStreamItem, false)
        if (result) {
            if (candidateStreamItem.video) {
                Logger.v("lookahead processed " + candidateStreamItem.sourceUrl)
            }
            // Keeps a segment set since the check above rather than overwriting it.
            if (candidateInfo.cachedSegment == null) {
                candidateInfo.cachedSegment = candidateStreamItem
            }
            // The current index is advanced only while the job is still active.
            if (scope.coroutineContext.isActive) {
                cacheProcessingControl.currentIndex = candidateStreamItem.index
            }
            ++lookaheadCandidateCreatedItemCount
            // if processing should not continue, reporting to caller is skipped.
            if (!config.continueReadAheadProcessing(cacheMaintenanceDownloader, candidateStreamItem)) {
                Logger.v("CacheProcessingControl: Job for ${cacheProcessingControl.name} finished. Read-ahead processing is not continuing.")
                return
            }
        } else {
            if (!scope.coroutineContext.isActive) {
                Logger.e("findStreamItem failed on item: $candidateStreamItem. Coroutine is not active")
                return
            // network issue, insufficient space, neither soon to recover, stop trying.
            } else if (candidateStreamItem.passThrough) {
                Logger.e("findStreamItem failed on item: $candidateStreamItem. Insufficient disk space. No other cache segment candidates will be processed.")
            } else {
                networkIssue = true
                Logger.e("findStreamItem failed on item: $candidateStreamItem. Network issue suspected. No other cache segment candidates will be processed.")
            }
            // Any failure ends the batch and leaves the remaining candidates unprocessed.
            break
        }
    }

    // search for additional eligible requested item unless a network issue occurred, else record the request as pending.
    if (!networkIssue) {
        // Look for other eligible segments starting at the last candidate of this batch
        val lookbackCandidateInfo = lookaheadCandidates.last()
        val remainingDownloadCount = Math.min(config.lookAheadSegmentCount, config.lookAheadMaximumVideoSegmentDownloadCount - config.lookAheadSegmentDownloadCount)
        // Re-search from the last candidate of this batch with the budget recomputed after the
        // loop, to see whether more work remains.
        val (candidates, furtherAlternativeCount) = findEligibleSegmentInfo(parentStream, lookbackCandidateInfo.index, remainingDownloadCount)
        // If we have further candidates to lookahead on then record the current lookahead request
        if (candidates.size > 0) {
            // Record the caller's request only while further candidates exist.
            reportItemRequested(segmentStreamItem)
        // No further candidates: finalize the parent's segment count.
        } else if (parentStream.shouldContinueLookaheadProcessing){
            parentStream.finalizeSegmentCount(config, furtherAlternativeCount)
        }
    } else {
        // Only the first job to hit a network failure records its request as pending; once
        // networkWasUnavailable is set, later jobs return from inside the lock because withLock is
        // inline.
        pendingRequestItemsMutex.withLock {
            if (networkWasUnavailable) return
            networkWasUnavailable = true
            // Keeps the pending list free of duplicates.
            if (!pendingRequestItems.contains(segmentStreamItem)) {
                pendingRequestItems.add(segmentStreamItem)
            }
        }
        if (config.playAssureLoggingEnabled) {
            Logger.v("Reading-ahead processing encountered network error on stream: $parentStream")
        }
        return
    }

    // All segments in defined read-ahead range processed.
    if (parentStream.processingComplete) {
        if (config.playAssureLoggingEnabled) {
            // Elapsed time is measured from the cache manager's downloadStarted, not from the
            // parent's processingStarted.
            val totalElapsedSec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - downloadStarted)
            Logger.v("Reading-ahead processing completed fully in ($totalElapsedSec) seconds for stream: $parentStream")
        }
        if (parentStream is VideoStreamBase) {
            config.bitrateProgress(parentStream)
        }
    // Processing for this parent remains in progress.
    } else {
        if (config.playAssureLoggingEnabled) {
            Logger.v("Reading-ahead processing completed partially, ($lookaheadCandidateCreatedItemCount/${lookaheadCandidates.size}) segments for stream: $parentStream")
        }
    }
}
