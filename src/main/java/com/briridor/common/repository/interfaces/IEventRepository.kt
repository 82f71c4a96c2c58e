package com.briridor.common.repository.interfaces

import android.content.Context
import com.briridor.common.data.events.errorcategories.PlayAssureErrorCategory
import com.briridor.common.utility.Logger

/**
 * Keeps the events of the running application in memory, oldest first, and logs each one.
 * An event is a map with at least `event_type` and `timestamp` (ms since the epoch).
 */
interface IEventRepository {
    /** The events recorded so far. */
    val events: List<Map<String, Any?>>

    /** Records a download error: [error], the [url] concerned and any further [details]. */
    fun createDownloadErrorEvent(url: String?, details: Map<String, Any?>?, error: PlayAssureErrorCategory.DefaultError): Map<String, Any?>

    /** Records a download warning, as [createDownloadErrorEvent]. */
    fun createDownloadWarningEvent(url: String?, details: Map<String, Any?>?, error: PlayAssureErrorCategory.DefaultError): Map<String, Any?>

    /** Records a play-session event with the fields in [data]. */
    fun createPlaySessionEvent(data: Map<String, Any?>): Map<String, Any?>

    companion object {
        @Volatile
        private var instance: EventRepository? = null

        /** The repository of [context]'s application (a new one when the application changes). */
        @Synchronized
        fun getInstance(context: Context): IEventRepository {
            val appContext = GlobalAppContext.getInstance(context).applicationContext
            return instance?.takeIf { it.applicationContext === appContext }
                ?: EventRepository(appContext).also { instance = it }
        }
    }
}

private class EventRepository(val applicationContext: Context) : IEventRepository {
    private val recorded = mutableListOf<Map<String, Any?>>()

    override val events: List<Map<String, Any?>>
        get() = synchronized(recorded) { recorded.toList() }

    override fun createDownloadErrorEvent(url: String?, details: Map<String, Any?>?, error: PlayAssureErrorCategory.DefaultError) =
        record("download_error", errorFields(url, details, error))

    override fun createDownloadWarningEvent(url: String?, details: Map<String, Any?>?, error: PlayAssureErrorCategory.DefaultError) =
        record("download_warning", errorFields(url, details, error))

    override fun createPlaySessionEvent(data: Map<String, Any?>) = record("play_session", data)

    private fun errorFields(url: String?, details: Map<String, Any?>?, error: PlayAssureErrorCategory.DefaultError): Map<String, Any?> =
        (details ?: emptyMap()) + mapOf(
            "url" to url,
            "error_code" to error.code.name,
            "error_message" to error.message,
            "error_file" to error.fileName,
            "error_line" to error.lineNumber
        )

    private fun record(type: String, fields: Map<String, Any?>): Map<String, Any?> {
        val event = linkedMapOf<String, Any?>("event_type" to type, "timestamp" to System.currentTimeMillis())
        event.putAll(fields)
        synchronized(recorded) {
            recorded.add(event)
            if (recorded.size > MAX_EVENTS) recorded.removeAt(0)
        }
        Logger.i("Event recorded: $event")
        return event
    }

    companion object {
        const val MAX_EVENTS = 1000
    }
}
