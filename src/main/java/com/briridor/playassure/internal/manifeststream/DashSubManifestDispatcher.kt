package com.briridor.playassure.internal.manifeststream

import com.briridor.playassure.internal.dashparser.DashParser
import kotlinx.coroutines.CoroutineScope

/**
 * Receives parsed DASH stream items and dispatches them for processing.
 *
 * @param dashParser Reference to the DashParser doing the actual parsing
 * @param scope CoroutineScope of the collecting coroutine; it is cancelled once the main manifest item is received.
 */
internal suspend fun StreamParsingManager.dispatchSubManifests(dashParser: DashParser, scope: CoroutineScope) {
    // Suspends until the flow completes or the collector cancels the scope.
    dashParser.streamItemFlow.collect(DashSubManifestCollector(this@dispatchSubManifests, scope))
}
