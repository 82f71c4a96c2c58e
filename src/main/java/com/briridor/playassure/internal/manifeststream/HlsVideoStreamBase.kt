/*
 * Derives the bitrate, codecs and resolution of an HLS video stream from its attribute map,
 * falling back to 0 or "unknown" when a value is missing.
 */
package com.briridor.playassure.internal.manifeststream

import com.briridor.common.utility.Logger

open class HlsVideoStreamBase(sourceUrl: String, bitrateManifest: String, attributes: Map<String, String>, basePathURL: String) :
        VideoStreamBase(sourceUrl, bitrateManifest, attributes, basePathURL) {

    override fun resolveBitrate(): Long {
        try {
            // average-bandwidth wins over bandwidth, and a non-numeric value is logged and gives
            // 0.
            attributes["average-bandwidth"]?.let { return it.toLong() }
            attributes["bandwidth"]?.let { return it.toLong() }
            Logger.w("Video bitrate missing")
        } catch (e: java.lang.NumberFormatException) {
            Logger.w("Video bitrate parse failed")
        }
        return 0L
    }

    override fun resolveCodecs(): String {
        // Sorting makes the order stable, so "mp4a, avc1" becomes "avc1,mp4a".
        attributes["codecs"]?.let { return it.split(",").map { it.trim() }.sorted().joinToString(",") }
        return "unknown"
    }

    override fun resolveResolution(): String {
        return attributes["resolution"] ?: "unknown"
    }
}
