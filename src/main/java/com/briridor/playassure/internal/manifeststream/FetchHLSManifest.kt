/*
 * Parses an HLS main manifest from a buffered source while a concurrent job hands sub-manifests to
 * the manager, then records the outcome. On success it marks the main status Success, notifies the
 * client observer, waits for the dispatch job, normalizes duplicate playlists per bitrate and
 * processes pending sub-manifests, in that order. On failure it marks Failure and reports a
 * manifest parsing error. An IOException raised in the try block is reported as a sub-manifest
 * parsing failure.
 */
package com.briridor.playassure.internal.manifeststream

import com.briridor.common.data.events.errorcategories.PlayAssureErrorCategory
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.utility.Logger
import com.briridor.playassure.internal.hlsparser.HLSStreamParser
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okio.BufferedSource

internal suspend fun CoroutineScope.fetchHlsManifestInScope(
    source: BufferedSource,
    streamItem: StreamItem,
    manager: StreamParsingManager
) {
    try {
        val parser = HLSStreamParser(source, streamItem)
        // Sub-manifest dispatch runs alongside the wait for the main result, so variant playlists
        // are handed over while the main manifest is still being parsed. Started undispatched so
        // the collector listens before the parser emits (the flow keeps no item for late collectors).
        val subManifestParsing = launch(start = CoroutineStart.UNDISPATCHED) {
            manager.dispatchSubManifests(parser, this)
        }
        // The parse runs as a child of this scope and is awaited at once, so this function
        // suspends here until the result is ready.
        async { parseHlsResultState(parser) }.await()
            .also { result ->
                if (result.success) {
                    manager.mainManifestStatus.value = ParsingStatus.Success
                    try {
                        // The observer is client code, so its exceptions are logged and swallowed
                        // and cannot skip the steps after it.
                        manager.config.playAssureObserver.reportParsingSuccess()
                    } catch (e: Exception) {
                        Logger.w("Exception caught from client code on report parsing success: ${e.message}")
                    }

                    // Joining first means every sub-manifest has been dispatched before duplicates
                    // are normalized and pending items are processed.
                    subManifestParsing.join()
                    manager.config.normalizeDuplicateHLSPlaylistsForBitrate()
                    manager.processPendingSubmanifests()
                } else {
                    manager.mainManifestStatus.value = ParsingStatus.Failure
                    // Throwable().stackTrace[0] records this call site as the error location.
                    manager.createAndReportError(
                        Throwable().stackTrace[0],
                        PlayAssureErrorCategory.PlayAssureErrorCode.MANIFEST_PARSING_FAILURE,
                        result.errorMessage
                    )
                }
            }
    } catch (e: IOException) {
        // The report carries the manager's last sub-manifest error rather than the exception's own
        // message.
        manager.createAndReportError(
            Throwable().stackTrace[0],
            PlayAssureErrorCategory.PlayAssureErrorCode.SUB_MANIFEST_PARSING_FAILURE,
            manager.lastSubManifestParsingError.value
        )
    }
}
