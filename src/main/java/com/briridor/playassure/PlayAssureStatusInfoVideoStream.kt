package com.briridor.playassure

/**
 * Contains values from status information about a video stream.
 * @param itemCount - the item count for this stream
 * @param requestedCount - the requested count for this stream
 * @param downloadCount - the download count for this stream
 * @param bitrate - the bitrate of the media stream
 * @param codecs - the codecs of the stream
 * @param resolution - the video resolution of the stream
 * @param targeted - indicates whether this stream is targeted
 * @param currentlyThrottled - indicates whether this stream is currently throttled
 */
data class PlayAssureStatusInfoVideoStream(
        val itemCount: Int,
        val requestedCount: Int,
        val downloadCount: Int,
        val bitrate: Long,
        val codecs: String,
        val resolution: String,
        val targeted: Boolean,
        val currentlyThrottled: Boolean
)
