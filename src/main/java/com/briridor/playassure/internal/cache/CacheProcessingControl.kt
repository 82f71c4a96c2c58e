package com.briridor.playassure.internal.cache

import com.briridor.common.utility.Logger
import com.briridor.playassure.internal.manifeststream.SegmentStreamItem

import kotlinx.coroutines.Job

/**
 * Utility class to maintain processing job details. [CacheProcessingControl] can be used to cancel
 * the active job and override the equality check for instantiation of new cache processing.
 *
 * @property name Name of the [CacheProcessingControl]
 * @property startingIndex Index of the first read-ahead segment for the job
 * @property currentIndex Index of the active segment in the in-progress processing job
 * @property highestRequestIndex Index of the last indexed segment for the job
 * @property job Reference for an active job
 *
 */
data class CacheProcessingControl(
    val name: String,
    var startingIndex: Int = 0,         // Index of first readAhead segment for the job
    var currentIndex: Int = 0,          // Index of active segment in the in-progress processing job
    var highestRequestIndex: Int = 0,   // Index of last indexed segment for the job
    var job: Job? = null                // Reference for an active job
) {
    /**
     * The reason only selects the log text; cancellation behaves the same for every value.
     */
    enum class CancellationReason {
        ACTIVE_REQUESTS,
        NEW_BITRATE,
        INDEX_GAP,
        PROCESSING_COMPLETE,
        SHUTTING_DOWN
    }

    /**
     * Cancels the active job for the current processor.
     */
    internal fun cancelJob(cancellationReason: CancellationReason) {
        job?.let {
            // Jobs that are already finished or cancelled are skipped, so no log line is written
            // for them.
            if (it.isActive) {
                it.cancel()
                Logger.v("CacheProcessingControl: Cancelling $name - ${
                    when (cancellationReason) {
                        CancellationReason.ACTIVE_REQUESTS -> "Active Requests"
                        CancellationReason.NEW_BITRATE -> "New Bitrate"
                        CancellationReason.INDEX_GAP -> "Index Gap"
                        CancellationReason.PROCESSING_COMPLETE -> "Processing Complete"
                        CancellationReason.SHUTTING_DOWN -> "Shutting Down"
                    }
                }")
            }
        }
    }

    /**
     * Evaluates this [CacheProcessingControl] and specific [SegmentStreamItem] for an indexed gap
     * determined by the difference between the segment index and the current index for this processor.
     * @param streamItem The event item for which we are requesting data
     * @return Boolean.true if processing has started and the index gap between the segment and the current index is greater than 10
     */
    internal fun playerAheadOfCache(streamItem: SegmentStreamItem) : Boolean {
        var wasPlayerAheadOfCache = false
        // Both indices at zero means processing has not started, so no gap is reported. Example:
        // with currentIndex 20, index 31 reports a gap but index 30 does not.
        if ((startingIndex != 0 || currentIndex != 0) && streamItem.index > currentIndex + 10) {
            // On a gap the control restarts at the requested index, with currentIndex back at 0.
            startingIndex = streamItem.index
            currentIndex = 0
            wasPlayerAheadOfCache = true
        }
        return wasPlayerAheadOfCache
    }
}
