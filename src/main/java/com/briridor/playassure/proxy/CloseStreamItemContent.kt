/*
 * Handles the moment a consumer closes a stream item's content. The close is moved onto a
 * coroutine in the given scope, which closes the source quietly. When the item has a mirrored pipe
 * and is not pass-through, it saves the mirrored bytes to disk unless the cache manager says to
 * skip. Save failures are logged, reported as download error events and followed by deletion of
 * any partial file. The item's mirrored source, pass-through source and pass-through flag are
 * reset at the end of the coroutine.
 */
package com.briridor.playassure.proxy

import com.briridor.common.data.events.errorcategories.PlayAssureErrorCategory
import com.briridor.common.utility.Logger
import com.briridor.playassure.PlayAssureManager
import com.briridor.playassure.internal.manifeststream.StreamItem
import com.briridor.playassure.internal.utility.PlayAssureDiskUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.internal.closeQuietly
import okio.BufferedSource
import okio.buffer

internal class CloseStreamItemContent(
    private val manager: PlayAssureManager,
    private val streamItem: StreamItem,
    private val scope: CoroutineScope
) : ClosableDownloader() {

    /**
     * Returns at once and ignores readSize; all work runs later on the scope, so callers cannot
     * rely on the file being saved when this returns.
     */
    override fun closeBuffer(source: BufferedSource, readSize: Long) {
        scope.launch {
            source.closeQuietly()
            if (streamItem.passThroughSource != null) Logger.v("Pass Through Source closed for URL: ${streamItem.sourceUrl}.")
            streamItem.mirroredSource?.let { pipe ->
                if (streamItem.passThroughSource != null) Logger.e("Logic error! Pass through and mirrored source were both set for $streamItem")

                if (!streamItem.passThrough) {
                    val writeToFile = !manager.cacheManager.skipStreamItemWrite(streamItem)
                    if (writeToFile) {
                        try {
                            val written = streamItem.processAndSave(
                                pipe.mirror().buffer(),
                                streamItem.contentExpectedSize
                            )
                            // A zero-byte save, or an item not cached locally, leaves downloaded
                            // unchanged and skips the post-processing step.
                            if (written > 0 && streamItem.cachedLocally) {
                                streamItem.downloaded = true
                                manager.internalConfig.postProcessDiskWrite(streamItem, written, false)
                            }
                        } catch (e: Exception) {
                            // Element 0 is the frame where this Throwable is built, giving the
                            // file name and line that the error event reports.
                            val stack = Throwable().stackTrace[0]
                            val error = "Failed to download segment from: $streamItem - ${e.message}"
                            val errType =
                                PlayAssureErrorCategory.PlayAssureErrorCode.SEGMENT_CREATION_FAILURE
                            Logger.e("MirroredSource failure writing segment from: ${streamItem.sourceUrl} (${streamItem.sourceUrl.hashCode()}) to file  ${streamItem.localFilePath} ${e.message}")
                            manager.eventRepository?.let {
                                val err = PlayAssureErrorCategory.DefaultError(stack.fileName, stack.lineNumber, errType, error)
                                it.createDownloadErrorEvent(null, null, err)
                            } ?: Logger.e("Unable to create download error event: Source ${stack.fileName} (${stack.lineNumber}) $errType $error")
                            // Removes whatever part of the file was written, so a failed save
                            // leaves no partial segment at that path.
                            streamItem.localFilePath?.let { local ->
                                if (PlayAssureDiskUtils.deleteFile(local)) {
                                    Logger.v("Removed partial download for file: $local")
                                }
                            }
                        }
                    } else {
                        Logger.v("Skipping write of segment " + streamItem + ". " + "A segment with a higher bitrate is already on disk.")
                    }
                }
                // The original side of the pipe is closed whether the write was skipped, succeeded
                // or failed.
                pipe.original().close()
                Logger.v("MirroredSource closed for URL: ${streamItem.sourceUrl}.")
            }
            // These resets run even when no mirrored pipe was set.
            streamItem.mirroredSource = null
            streamItem.passThroughSource = null
            streamItem.passThrough = false
        }
    }
}
