/*
 * Stands for a video stream carried inside the main playlist. It starts marked as downloaded with
 * downloads skipped, emits no manifest lines, and controls segments.
 */
package com.briridor.playassure.internal.manifeststream

/**
 * Requestable Item that defines an HLS inline stream
 */
class HlsInlineVideoStreamItem(sourceUrl: String, basePathURL: String) :
    HlsVideoStreamBase(sourceUrl, "", mapOf(), basePathURL) {

    override fun resolveBitrate(): Long {
        return Long.MAX_VALUE
    }

    override fun resolveCodecs(): String {
        return "unknown"
    }

    override val manifestLines: List<String> = listOf()

    init {
        downloaded = true
        skipDownloads = true
    }

    override var controllingVideoStreamForSegments: Boolean = true

}
