package com.briridor.playassure.internal.manifeststream

import com.briridor.common.utility.Logger

/**
 * DashVideoStreamItem is the video stream item for a DASH stream, backed by a SegmentBaseStreamItem
 * which holds the attributes and the segment composition of the stream.
 *
 * @param streamItemImpl The networking layer item that contains the key information required to represent
 * the segment composition of this stream.
 * @param bitrateManifest Where applicable, this is the URL of the bitrate specific manifest for this stream
 */

open class DashVideoStreamItem(val streamItemImpl: SegmentBaseStreamItem, bitrateManifest: String) :
    VideoStreamBase(streamItemImpl.sourceUrl, bitrateManifest, streamItemImpl.attributes, bitrateManifest) {

    // the uuid is taken directly from the segment base stream item
    override val uuid: String = streamItemImpl.uuid

    /**
     * This is read from streamItemImpl on every access and is not cached here.
     */
    override val segments: MutableList<SegmentInfo>
        get() = streamItemImpl.segments

    override val mediaInitializationSegments: MutableMap<Int, SegmentInfo>
        get() = streamItemImpl.mediaInitializationSegments

    /**
     * A missing or non-numeric "bandwidth" attribute is logged and gives 0 rather than throwing.
     */
    override fun resolveBitrate(): Long {
        try {
            streamItemImpl.attributes["bandwidth"]?.let { return it.toLong() }
            Logger.w("Video bitrate missing")
        } catch (e: java.lang.NumberFormatException) {
            Logger.w("Video bitrate parse failed")
        }
        return 0L
    }

    override fun resolveCodecs(): String {
        // Codecs are trimmed and sorted, so "mp4a, avc1" and "avc1,mp4a" both become "avc1,mp4a".
        streamItemImpl.attributes["codecs"]?.let { return it.split(",").map { it.trim() }.sorted().joinToString(",") }
        return "unknown"
    }

    override fun resolveResolution(): String {
        // Width 1920 and height 1080 give "1920x1080". If either attribute is missing, the result
        // is "unknown".
        return streamItemImpl.attributes["width"]?.let { width -> streamItemImpl.attributes["height"]?.let { height -> "${width}"
            .plus("x")
            .plus("$height") } } ?: "unknown"
    }
}
