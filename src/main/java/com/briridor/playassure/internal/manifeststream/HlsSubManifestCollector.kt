/*
 * Forwards each parent item from the HLS parser's flow to the manager and cancels the collecting
 * coroutine's scope when the main manifest item arrives, which ends a collection that could
 * otherwise keep running.
 */
package com.briridor.playassure.internal.manifeststream

import com.briridor.common.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector implementation that dispatches ParentStreamItem objects to the StreamParsingManager.
 * Cancels processing when a MainManifestItem is encountered.
 */
internal class HlsSubManifestCollector(
    private val manager: StreamParsingManager,
    private val scope: CoroutineScope
) : FlowCollector<StreamItem> {

    override suspend fun emit(value: StreamItem) {
        when (value) {
            is ParentStreamItem -> {
                manager.dispatchParentStreamItem(value)
            }
            is MainManifestItem -> {
                // Cancellation is cooperative, so collection stops at its next suspension point
                // rather than on this line.
                scope.cancel()
            }
            else -> {
                Logger.e("error with stream item ${value.basePath}")
            }
        }
    }
}
