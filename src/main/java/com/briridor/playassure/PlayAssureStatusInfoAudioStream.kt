package com.briridor.playassure

/**
 * Contains values from status information about an audio stream.
 * @param itemCount - the item count for this stream
 * @param downloadCount - the download count for this stream
 * @param name - the name of the stream
 */
data class PlayAssureStatusInfoAudioStream(
        val itemCount: Int,
        val downloadCount: Int,
        val name: String
)
