package com.briridor.playassure.internal.download

import com.briridor.common.utility.Logger
import com.briridor.playassure.PlayAssureConfigImpl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/**
 * Measures the transfer rate of each response body and adds it, in Mbps, to the bitrate statistics
 * of the configuration, which then re-evaluates whether cache downloads should be suspended.
 *
 * The time runs from the arrival of the response headers until the body is read to its end (or to its
 * declared length). A body that is closed before its end, or that is empty, is not measured.
 *
 * @param config the configuration holding the bitrate statistics
 * @param name the name of the downloader, used in log messages
 */
internal class BandwidthStatisticsInterceptor(
    private val config: PlayAssureConfigImpl,
    private val name: String
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val body = response.body ?: return response
        return response.newBuilder()
            .body(MeasuredResponseBody(body, System.nanoTime()))
            .build()
    }

    /**
     * Adds one observation to the statistics and updates the cache status.
     */
    private fun record(bytes: Long, elapsedNs: Long) {
        if (bytes <= 0L || elapsedNs <= 0L) return
        // bits per microsecond equals megabits per second
        val mbps = bytes * 8.0 / (elapsedNs / 1000.0)
        synchronized(config.bitrateStatistics) {
            config.bitrateStatistics.push(mbps)
        }
        if (config.playAssureLoggingEnabled) {
            Logger.v("$name: downloaded $bytes bytes in ${elapsedNs / 1000000} ms, ${String.format("%.3f", mbps)} Mbps")
        }
        config.updateCacheStatus()
    }

    private inner class MeasuredResponseBody(
        private val body: ResponseBody,
        private val startNs: Long
    ) : ResponseBody() {
        private var bytesRead = 0L
        private var recorded = false

        private val source: BufferedSource by lazy {
            object : ForwardingSource(body.source()) {
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    if (read > 0L) bytesRead += read
                    // The end is the end of the stream, or the declared length when the reader
                    // stops exactly there.
                    val length = body.contentLength()
                    if (!recorded && (read == -1L || (length > 0L && bytesRead >= length))) {
                        recorded = true
                        record(bytesRead, System.nanoTime() - startNs)
                    }
                    return read
                }
            }.buffer()
        }

        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun source(): BufferedSource = source
    }
}
