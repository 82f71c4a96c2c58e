package com.briridor.common.manifeststream

/**
 * One segment of a stream: its 1-based [index], absolute [segmentUrl], [duration] in seconds and
 * the byte range within that URL ([byteRangeStart] and [byteRangeLength] are -1 without a range).
 */
open class SegmentInfoBase(
    val index: Int,
    val segmentUrl: String,
    val duration: Float,
    val byteRangeStart: Int,
    val byteRangeLength: Int
)
