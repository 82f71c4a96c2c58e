/*
 * Turns an HLS audio rendition into a sub-manifest stream item whose media line is rebuilt on each
 * read, with its uri pointed back through this item's uuid.
 */
package com.briridor.playassure.internal.manifeststream

import com.briridor.common.internal.hlsparser.M3u8ParserUtils
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType

class HlsAudioStreamItem(sourceUrl: String, attributes: Map<String,String>, basePathUrl: String): ParentStreamItem(sourceUrl, StreamItemType.SubManifest, ManifestType.ManifestTypeAudio, attributes, basePathUrl) {
    /**
     * Construction throws NullPointerException if the name or group-id attribute is absent.
     */
    override val name: String = attributes["name"]!!
    val group: String = attributes["group-id"]!!

    override val manifestLines: List<String>
        get() {
            val updatedAttributes = attributes["uri"]?.let {
                attributes+ Pair("uri",updatedUri(it))
            }?: attributes
            return listOf(M3u8ParserUtils.buildMediaInfLine(updatedAttributes))
        }

    private fun updatedUri(uri: String): String {
        val urlToShow = if(uri.startsWith("http")) {
            ParserUtils.lastPathComponent(uri)
        } else {
            uri
        }
        // The separator comes from the original uri, so a relative "audio.m3u8" becomes
        // "audio.m3u8?sa=1&mid=" plus the uuid, while an existing "?" switches it to "&".
        val querySeparator = if (uri.contains("?")) "&" else "?"
        return "$urlToShow${querySeparator}sa=1&mid=$uuid"
    }
}
