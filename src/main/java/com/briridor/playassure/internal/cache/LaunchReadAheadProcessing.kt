/*
 * Logs which control's job is launching, then suspends until performReadAheadProcessing returns
 * for that control and segment.
 */
package com.briridor.playassure.internal.cache

import com.briridor.common.utility.Logger
import com.briridor.playassure.internal.manifeststream.SegmentStreamItem

internal suspend fun CacheManager.launchReadAheadProcessing(cacheProcessingControl: CacheProcessingControl, segmentStreamItem: SegmentStreamItem) {
        Logger.v("CacheProcessingControl: Launching job for ${cacheProcessingControl.name}")
        // Arguments go in segment-then-control order, the reverse of this function's own
        // parameters.
        performReadAheadProcessing(segmentStreamItem, cacheProcessingControl)
}
