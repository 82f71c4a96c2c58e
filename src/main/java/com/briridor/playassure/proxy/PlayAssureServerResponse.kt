package com.briridor.playassure.proxy

import java.util.concurrent.TimeUnit
import okio.BufferedSource

/**
 * The response a [PlayAssureQueueDispatcher] builds for the [PlayAssureProxyWebServer]: a status
 * line, headers and, optionally, a body streamed from a [BufferedSource].
 */
class PlayAssureServerResponse {

    /**
     * The full status line, for example "HTTP/1.1 200 OK". Empty until [status] sets it; the
     * server answers an empty status with 404.
     */
    var status: String = ""
        private set

    private val headerList = mutableListOf<Pair<String, String>>()

    /**
     * The headers added so far, in order.
     */
    val headers: List<Pair<String, String>>
        get() = headerList.toList()

    /**
     * The number of body bytes announced in Content-Length, 0 without a body.
     */
    var continuousBodyExpectedSize: Long = 0
        private set

    internal var continuousBody: BufferedSource? = null
        private set

    internal var continuousBodyCloser: ClosableDownloader? = null
        private set

    /**
     * Bytes sent per [throttlePeriodNs], 0 when the body is not throttled.
     */
    internal var throttleBytesPerPeriod: Long = 0
        private set

    internal var throttlePeriodNs: Long = 0
        private set

    fun status(status: String): PlayAssureServerResponse = apply {
        this.status = status
    }

    /**
     * Adds a header. Content-Length is set by the server and is not added here.
     *
     * @return this response, or null when the name or value could not be sent as a header line
     * (an empty name, or a control character such as CR or LF), in which case nothing is added.
     */
    fun addHeader(name: String, value: String): PlayAssureServerResponse? {
        if (name.isEmpty() || name.any { it <= ' ' || it == ':' || it.code >= 0x7f }) return null
        if (value.any { (it < ' ' && it != '\t') || it.code == 0x7f }) return null
        if (!name.equals("Content-Length", ignoreCase = true)) {
            headerList.add(name to value)
        }
        return this
    }

    /**
     * Sets the body. The server sends [expectedSize] bytes read from [source] and afterwards,
     * also when the player hangs up early, calls [ClosableDownloader.closeBuffer] with the number
     * of bytes sent. Closing [source] is left to [closer].
     */
    internal fun setContinuousBody(source: BufferedSource, expectedSize: Long, closer: ClosableDownloader): PlayAssureServerResponse = apply {
        continuousBody = source
        continuousBodyExpectedSize = expectedSize
        continuousBodyCloser = closer
    }

    /**
     * Sends the body at no more than [bytesPerPeriod] bytes each [period]: the first bytes go at
     * once, each further [bytesPerPeriod] bytes one [period] after the previous ones. A
     * [bytesPerPeriod] of 0 or less leaves the body unthrottled.
     */
    fun throttleBody(bytesPerPeriod: Long, period: Long, unit: TimeUnit): PlayAssureServerResponse = apply {
        throttleBytesPerPeriod = bytesPerPeriod
        throttlePeriodNs = unit.toNanos(period)
    }

    override fun toString(): String = status
}
