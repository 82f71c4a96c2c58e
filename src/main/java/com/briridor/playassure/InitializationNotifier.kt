package com.briridor.playassure

import kotlin.jvm.internal.Ref

internal suspend fun PlayAssureManager.notifyInitializationComplete(
    result: Ref.ObjectRef<InitializationResult>,
) {
    // Passes whatever result.element holds when this runs, not when the ref was made.
    config.playAssureObserver.initializationComplete(result.element)
}
