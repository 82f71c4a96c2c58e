/*
 * Describes one segment, with flags for encryption, video and media initialization, plus download
 * bookkeeping: fileSize, webServerRequests and cachedSegment.
 */
package com.briridor.playassure.internal.manifeststream

import com.briridor.common.manifeststream.SegmentInfoBase

open class SegmentInfo(
    index: Int,
    segmentUrl: String,
    val encryption: Boolean = false,
    val video: Boolean = false,
    val mediaInitializationSection: Boolean = false,
    val localFileHint: String = "",
    byteRangeStart: Int = -1,
    byteRangeLength: Int = -1,
    var fileSize: Long = 0L,
    var webServerRequests: Int = 0,
    var cachedSegment: StreamItem? = null
) : SegmentInfoBase(index, segmentUrl, 0f, byteRangeStart, byteRangeLength) {
    /**
     * Returns the segment to the uncounted state, since ParentStreamItem treats a fileSize of 0 as
     * not yet downloaded.
     */
    fun resetForMissingDownload() {
        fileSize = 0
        cachedSegment = null
    }
}
