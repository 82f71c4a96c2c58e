package com.briridor.playassure.internal.manifeststream

import com.briridor.common.data.events.errorcategories.PlayAssureErrorCategory
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.utility.Logger
import com.briridor.playassure.internal.dashparser.DashParser
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okio.BufferedSource

/**
 * Fetches the DASH manifest and parses any discovered sub-manifests.
 *
 * Launches two simultaneous coroutines in order to deal effectively with
 * potentially infinite Flow results.
 */
internal suspend fun StreamParsingManager.fetchDashManifestInScope(
    source: BufferedSource,
    streamItem: StreamItem
) {
    // This scope does not return until both child coroutines finish, including on the failure
    // path.
    coroutineScope<Unit> {
        // Both coroutines share this parser, so the flow and parse() work on the same source.
        val dashParser = DashParser(source, streamItem)

        // Launch two coroutines - one for dispatching sub manifests for processing,
        // and one for determining whether main manifest parsing succeeded. The first starts
        // undispatched so it collects before the parser emits (the flow keeps no item for late collectors).
        val subManifestDispatch = launch(start = CoroutineStart.UNDISPATCHED) { dispatchSubManifests(dashParser, this) }

        // Parsing runs alongside collection, so sub-manifests are dispatched while the main
        // manifest is still being read.
        val mainManifestResult = async { parseDashResultState(dashParser) }
        if (mainManifestResult.await().success) {
            mainManifestStatus.value = ParsingStatus.Success
            config.mpdDuration = dashParser.mpdDuration
            // Exceptions from the observer are swallowed so they cannot cancel this scope and the
            // dispatching job.
            try {
                config.playAssureObserver.reportParsingSuccess()
            } catch (ex: Exception) {
                Logger.w("Exception caught from client code on report parsing success: ${ex.message}")
            }

            // wait until all sub manifests have been dispatched
            subManifestDispatch.join()
            // Runs only after join, so every dispatched playlist is present.
            config.normalizeDuplicateDASHPlaylistsForBitrate()
        } else {
            mainManifestStatus.value = ParsingStatus.Failure
            // Records the frame where this Throwable is created, for the error report.
            val callingTrace = Throwable().stackTrace[0]
            createAndReportError(
                callingTrace,
                PlayAssureErrorCategory.PlayAssureErrorCode.MANIFEST_PARSING_FAILURE,
                mainManifestResult.await().errorMessage
            )
            return@coroutineScope
        }

        // Reached only when parsing succeeded.
        processPendingSubmanifests()
    }
}
