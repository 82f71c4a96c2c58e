package com.briridor.playassure

import com.briridor.playassure.internal.manifeststream.VideoStreamBase

/**
 * Wrapped as a ()->Unit and queued on streamManagementChannel, so the report runs when the channel
 * consumer invokes it.
 */
class BitrateProgressOperation(private val config: PlayAssureConfigImpl,private val videoStream: VideoStreamBase):()->Unit{
    override fun invoke() {

        val activeStreamList = config.findCurrentActiveBitrates()
        // Fall back to the given stream when no active bitrate is found
        if (activeStreamList.size == 0) {
            activeStreamList.add(videoStream)
        }
        // false marks a progress report; BitrateSelectedOperation passes true for a selection.
        config.report(activeStreamList, false)
    }
}
