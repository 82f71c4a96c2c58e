/*
 * Starts the manager's manifest hash resolution in a child coroutine and returns its Job.
 */
package com.briridor.playassure.internal.manifeststream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchManifestHashResolution(manager: StreamParsingManager): Job = launch {
    manager.resolveManifestHash()
}
