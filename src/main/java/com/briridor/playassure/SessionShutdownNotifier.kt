package com.briridor.playassure

import com.briridor.common.data.events.data.PlayStatsEventData

/**
 * Hands the finalized play-session data of [manager] to the event repository as the session's
 * last event, through the reporter it registered with PlayStatsEventData.
 */
internal fun notifySessionShutdown(manager: PlayAssureManager) {
    manager.eventRepository?.let { PlayStatsEventData.finalizeReporter(manager, it) }
}
