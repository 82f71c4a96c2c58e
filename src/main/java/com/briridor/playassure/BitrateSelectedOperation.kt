/*
 * Turns a bitrate selection into a report: the stream is recorded in config, then the active
 * bitrates, or this stream alone when none are active, are reported with the flag true.
 */
package com.briridor.playassure

import com.briridor.common.utility.Logger
import com.briridor.playassure.internal.manifeststream.VideoStreamBase

class BitrateSelectedOperation(private val config: PlayAssureConfigImpl,private val videoStream: VideoStreamBase):()->Unit{
    override fun invoke() {
        // The contains check keeps each stream in videoStreams only once.
        if(!config.videoStreams.contains(videoStream))
            config.videoStreams.add(videoStream)
        Logger.v("Reporting bitrate for stream selected. Bitrate: ${videoStream.bitRate}  segment: ${videoStream.sourceUrl}")
        config.lastRequestedVideoStream=videoStream
        val activeStreamList = config.findCurrentActiveBitrates()
        // Fall back to the selected stream when no active bitrate is found
        if (activeStreamList.size == 0) {
            activeStreamList.add(videoStream)
        }
        config.report(activeStreamList, true)
    }
}
