package com.briridor.playassure

import com.briridor.playassure.internal.manifeststream.StreamItem

/**
 * Sends a stream item to the bitrate channel
 */
internal suspend fun PlayAssureManager.sendStreamItem(streamItem: StreamItem) {
    // Suspends until the channel accepts the item. Throws if the channel is closed.
    bitrateChannel.send(streamItem)
}
