package com.briridor.playassure.internal.manifeststream

import com.briridor.playassure.internal.hlsparser.HLSStreamParser
import kotlinx.coroutines.CoroutineScope

/**
 * Receives parsed HLS stream items and dispatches them for processing.
 *
 * @param hlsStreamParser Reference to the HLSStreamParser doing the actual parsing
 * @param scope CoroutineScope of the collecting coroutine; it is cancelled once the main manifest item is received.
 */
internal suspend fun StreamParsingManager.dispatchSubManifests(
    hlsStreamParser: HLSStreamParser,
    scope: CoroutineScope
) {
    // Suspends until the flow completes or the collector cancels the scope.
    hlsStreamParser.streamItemFlow.collect(HlsSubManifestCollector(this, scope))
}
