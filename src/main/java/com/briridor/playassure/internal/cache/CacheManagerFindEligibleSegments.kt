package com.briridor.playassure.internal.cache

import com.briridor.common.utility.Logger
import com.briridor.playassure.internal.manifeststream.ParentStreamItem
import com.briridor.playassure.internal.manifeststream.SegmentInfo
import com.briridor.playassure.internal.manifeststream.SegmentStreamItem
import com.briridor.playassure.internal.manifeststream.StreamParsingManager
import com.briridor.playassure.internal.manifeststream.VideoStreamBase

/**
 * Collects uncached segments to prefetch, scanning from startingIndex to the end and then from
 * index 0 up to startingIndex. The second value counts segments already held at another bitrate or
 * skipped because a higher-bitrate copy exists.
 */
internal suspend fun CacheManager.findEligibleSegmentInfoBlock(
    parentStreamItem: ParentStreamItem,
    startingIndex: Int,
    maximumCount: Int
): Pair<List<SegmentInfo>, Int> {
    val eligibleSegments = mutableListOf<SegmentInfo>()
    var alternativeSegmentsFound = 0
    val isVideoSegments = parentStreamItem is VideoStreamBase

    // add Media Initialization Segments if present
    if (isVideoSegments) {
        // Init segments go in before any cap check, so they count toward maximumCount and can push
        // the list past it.
        parentStreamItem.mediaInitializationSegments.forEach { (_, initSegment) ->
            if (initSegment.cachedSegment == null) {
                eligibleSegments.add(initSegment)
                Logger.v("Adding media initialization section ${initSegment.segmentUrl}, ${initSegment.mediaInitializationSection} for lookahead cache.")
            }
        }
    }

    for (forwardPos in startingIndex until parentStreamItem.segments.size) {
        val segmentInfo = parentStreamItem.segments[forwardPos]
        val cachedSegment = segmentInfo.cachedSegment
        if (cachedSegment != null) {
            if (isVideoSegments) {
                if ((cachedSegment as SegmentStreamItem).bitrate != (parentStreamItem as VideoStreamBase).bitRate) {
                    alternativeSegmentsFound += 1
                }
            }

            //already cached. continue looking forward
        } else {
            if (isVideoSegments) {
                //should we skip this because we've pulled a segment with a given bitrate for this key before?
                if (StreamParsingManager.doesHigherBitrateSegmentExist(
                        forwardPos+1,
                        (parentStreamItem).encryptionKeyHash,
                        (parentStreamItem as VideoStreamBase).bitRate,
                        config.lookAheadBackupVideoLevel,
                        config,
                        cacheInstanceId
                    )
                ) {
                    alternativeSegmentsFound += 1
                    continue //we have a copy of this
                }
            }
            // Video never returns early; the whole list is scanned so alternativeSegmentsFound
            // covers every segment, not just those before the cap.
            if (isVideoSegments) {
                //with video, we're not looking for how many we can find, we're looking for how many are available
                if (eligibleSegments.size < maximumCount) {
                    //still looking to fill the eligible segments
                    eligibleSegments.add(segmentInfo)
                }
            } else {
                if (eligibleSegments.size < maximumCount) {
                    // still looking to fill the eligible segments
                    eligibleSegments.add(segmentInfo)

                    // Non-video returns as soon as the list is full, so its alternative count is
                    // left at zero.
                    if (eligibleSegments.size == maximumCount) {
                        return Pair(eligibleSegments, alternativeSegmentsFound)
                    }
                }
            }
        }
    }

    // && binds tighter than ||, so video always scans behind the player; other streams do so only
    // when still short of maximumCount and lookAheadBehindPlayer is set.
    if (eligibleSegments.size < maximumCount && config.lookAheadBehindPlayer || isVideoSegments) {
        //do we need to go back and see if we can find some segments that are behind us as well?
        //for video, always look backwards
            val rearwardPos = minOf(startingIndex, parentStreamItem.segments.size)
            // For example, with 10 segments and startingIndex 5, this scans 0 to 4; a
            // startingIndex past the end is clamped, so the whole list is scanned.
            for (rearward in 0 until rearwardPos) {
                val segmentInfo = parentStreamItem.segments[rearward]
                val cachedSegment = segmentInfo.cachedSegment
                if (cachedSegment != null) {
                    if (isVideoSegments) {
                        if ((cachedSegment as SegmentStreamItem).bitrate != (parentStreamItem as VideoStreamBase).bitRate) {
                            alternativeSegmentsFound += 1
                        }
                    }
                    //already cached
                } else {
                    if (isVideoSegments) {
                        //should we skip this because we've pulled a segment with a given bitrate for this key before?
                        if (StreamParsingManager.doesHigherBitrateSegmentExist(
                                rearward + 1,
                                (parentStreamItem).encryptionKeyHash,
                                (parentStreamItem as VideoStreamBase).bitRate ,
                                config.lookAheadBackupVideoLevel,
                                config,
                                cacheInstanceId
                            )
                        ) {
                            alternativeSegmentsFound += 1
                            continue //we have a copy of this
                        }
                    }
                    // Video keeps scanning behind the player to count alternatives, but only adds
                    // segments when lookAheadBehindPlayer is set.
                    if (isVideoSegments) {
                        //with video, we're not looking for how many we can find, we're looking for how many are available
                        if (eligibleSegments.size < maximumCount && config.lookAheadBehindPlayer) {
                            //still looking to fill the eligible segments
                            eligibleSegments.add(segmentInfo)
                        }
                    } else {
                        if (eligibleSegments.size < maximumCount) {
                            // still looking to fill the eligible segments
                            eligibleSegments.add(segmentInfo)
                            if (eligibleSegments.size == maximumCount) {
                                return Pair(eligibleSegments, alternativeSegmentsFound)
                            }
                        }

                    }

                }
            }
        }

    return Pair(eligibleSegments, alternativeSegmentsFound)
}
