/*
 * Extends the shared SegmentTemplate so that segment entries end up in collections the caller
 * owns. The template parameters go to the superclass, and its add hooks are overridden to build
 * SegmentInfo objects. Those objects go into the map and list passed in at construction.
 */
package com.briridor.playassure.internal.dashparser

import com.briridor.common.internal.dashparser.SegmentTemplate
import com.briridor.common.internal.dashparser.SegmentTimelineElement
import com.briridor.common.internal.dashparser.UrlTemplate
import com.briridor.common.manifeststream.ManifestType
import com.briridor.exoplayer.com.google.android.exoplayer2.C
import com.briridor.playassure.internal.manifeststream.SegmentInfo

/**
 * Defaults are start number 1, timescale 1 and duration C.TIME_UNSET. The two collections are
 * required and are held by reference, so the caller sees every addition.
 */
class PlayAssureSegmentTemplate(manifestType: ManifestType,
                                basePathUrl: String,
                                mediaTemplate: UrlTemplate,
                                initializationTemplate: UrlTemplate? = null,
                                timeline: List<SegmentTimelineElement>? = null,
                                startNumber: Long = 1,
                                duration: Long = C.TIME_UNSET,
                                timescale: Long = 1,
                                val mediaInitializationSegments: MutableMap<Int, SegmentInfo>,
                                val segments: MutableList<SegmentInfo>) :
        SegmentTemplate(manifestType, basePathUrl, mediaTemplate, initializationTemplate, timeline, startNumber, duration, timescale) {

    override fun addMediaInitializationSegment(index: Int, segmentUrl: String, encryption: Boolean, video: Boolean, mediaInitializationSection: Boolean) {
        // Only the five given values are passed, so the SegmentInfo's remaining fields take its
        // own defaults.
        val si = SegmentInfo(index, segmentUrl, encryption, video, mediaInitializationSection)
        mediaInitializationSegments[1] = si
    }

    override fun addSegment(index: Int, segmentUrl: String, encryption: Boolean, video: Boolean) {
        // Entries are appended in call order, and the index is stored as given rather than taken
        // from the list size.
        segments.add(SegmentInfo(index, segmentUrl, encryption, video))
    }
}
