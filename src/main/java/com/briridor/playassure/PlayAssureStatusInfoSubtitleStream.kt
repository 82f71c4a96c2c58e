package com.briridor.playassure

/**
 * Contains values from status information about a subtitle stream.
 * @param itemCount - the item count for this stream
 * @param downloadCount - the download count for this stream
 * @param language - the language of the stream
 */
data class PlayAssureStatusInfoSubtitleStream(
        val itemCount: Int,
        val downloadCount: Int,
        val language: String
)
