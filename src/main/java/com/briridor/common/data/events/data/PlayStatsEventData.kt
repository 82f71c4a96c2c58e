package com.briridor.common.data.events.data

import com.briridor.common.repository.interfaces.IEventRepository
import com.briridor.common.utility.Logger
import java.util.concurrent.ConcurrentHashMap

/** Play-session statistics: the sources that report them, by the URL they play. */
object PlayStatsEventData {
    /** A source of play-session statistics. */
    interface PlayStatsEventDataReporter {
        fun report(): MutableMap<String, Any?>
    }

    private val reporters = ConcurrentHashMap<String, PlayStatsEventDataReporter>()

    /** Keeps [reporter] as the source of statistics for [url] until it is finalized. */
    fun registerReporter(url: String?, reporter: PlayStatsEventDataReporter) {
        reporters[url ?: ""] = reporter
        Logger.v("Play stats reporter registered for $url")
    }

    /**
     * Takes the final report of [reporter], records it in [eventRepository] as a play-session
     * event and forgets the reporter. Null (and nothing recorded) when it was not registered.
     */
    fun finalizeReporter(reporter: PlayStatsEventDataReporter, eventRepository: IEventRepository): Map<String, Any?>? {
        val urls = reporters.filterValues { it === reporter }.keys
        if (urls.isEmpty()) return null
        urls.forEach { reporters.remove(it) }
        return eventRepository.createPlaySessionEvent(reporter.report())
    }
}
