/*
 * Models a closed-caption sub-manifest entry built from its media attributes. The language
 * attribute serves as the local file hint, which is empty when language is absent. manifestLines
 * rebuilds a single media line whose uri carries added query parameters.
 */
package com.briridor.playassure.internal.manifeststream

import com.briridor.common.internal.hlsparser.M3u8ParserUtils
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType

class SubtitleStreamItem(
    sourceUrl: String,
    attributes: Map<String, String>,
    basePathUrl: String
) :
    ParentStreamItem(sourceUrl, StreamItemType.SubManifest, ManifestType.ManifestTypeCC, attributes, basePathUrl) {

    val language = attributes["language"]

    override val localFileHint: String
        get() {
            return this.language ?: ""
        }

    override val manifestLines: List<String> get() {
        // Without a uri attribute, the line is built from the attributes unchanged.
        val updatedAttributes = attributes["uri"]?.let {
            attributes + ("uri" to updatedUri(it))
        } ?: attributes
        val newLines = M3u8ParserUtils.buildMediaInfLine(updatedAttributes)
        return listOf(newLines)
    }

    private fun updatedUri(uri: String): String {
        // Absolute URIs are reduced to their last path component before the tracking parameters are appended
        val lastPath = if (uri.startsWith("http")) ParserUtils.lastPathComponent(uri) else uri
        // For example, "subs/en.m3u8?x=1" becomes "subs/en.m3u8?x=1&sa=1&mid=" plus uuid, while
        // "subs/en.m3u8" gets "?sa=1&mid=" plus uuid.
        val querySeparator = if (uri.contains("?")) "&" else "?"
        return "$lastPath${querySeparator}sa=1&mid=$uuid"
    }
}
