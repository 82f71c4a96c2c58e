/*
 * Wraps the given stream in a BitrateSelectedOperation and sends it on streamManagementChannel;
 * sending may suspend the caller.
 */
package com.briridor.playassure

import com.briridor.playassure.internal.manifeststream.VideoStreamBase

suspend fun PlayAssureConfigImpl.sendBitrateSelected(videoStream: VideoStreamBase){
    val bitrateSelectedOperation = BitrateSelectedOperation(this,videoStream)
    streamManagementChannel.send(bitrateSelectedOperation)
}
