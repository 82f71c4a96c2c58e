/*
 * Wraps the given stream in a BitrateProgressOperation and sends it on streamManagementChannel;
 * sending may suspend the caller.
 */
package com.briridor.playassure

import com.briridor.playassure.internal.manifeststream.VideoStreamBase

suspend fun PlayAssureConfigImpl.sendBitrateProgress(videoStream:VideoStreamBase){
    val bitrateProgressOperation = BitrateProgressOperation(this,videoStream)
    streamManagementChannel.send(bitrateProgressOperation)
}
