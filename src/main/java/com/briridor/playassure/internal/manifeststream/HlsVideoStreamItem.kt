package com.briridor.playassure.internal.manifeststream

import com.briridor.common.internal.hlsparser.M3u8ParserUtils
import com.briridor.common.internal.hlsparser.ParserUtils

/**
 * Requestable Item that defines an HLS video stream element
 * @param sourceUrl The source URL of this stream.
 * @param bitrateManifest The URL of the bitrate specific manifest for this stream.
 * @param attributes The attributes of this stream.
 * @param basePathURL The base path url in use when the playlist URLs are relative.
 */
class HlsVideoStreamItem(sourceUrl: String, bitrateManifest: String, attributes: Map<String, String>, basePathURL: String) :
        HlsVideoStreamBase(sourceUrl, bitrateManifest, attributes, basePathURL) {

    override val manifestLines: List<String>
        get() {
            // The URI line must follow its stream-inf tag, as HLS requires.
            return listOf(M3u8ParserUtils.buildStreamInfLine(attributes), buildManifestURL())
        }

    fun buildManifestURL(): String {
        // The "http" prefix matches "https" too. Absolute URLs keep only their last path
        // component.
        val urlToShow = if (bitrateManifest.startsWith("http")) {
            ParserUtils.lastPathComponent(bitrateManifest)
        } else {
            bitrateManifest
        }
        // A relative "720.m3u8" becomes "720.m3u8?sa=1&mid=<uuid>". A "?" already present gives
        // "&" instead.
        val querySeparator = if (urlToShow.contains("?")) "&" else "?"
        return "$urlToShow$querySeparator" + "sa=1&mid=$uuid"
    }
}
