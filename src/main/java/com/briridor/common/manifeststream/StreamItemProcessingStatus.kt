package com.briridor.common.manifeststream

/** Outcome of a pass of segment read-ahead over a stream. */
enum class StreamItemProcessingStatus {
    Continuing,
    AllSegmentsDownloaded,
    AllSegmentsWithSomeAlternativeSegmentsDownloaded,
    SegmentLookaheadTerminated
}
