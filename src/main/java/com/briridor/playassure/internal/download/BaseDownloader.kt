/*
 * Downloads HTTP resources with one shared OkHttp client and runs every download on a dedicated IO
 * dispatcher. The buffer, block and file methods share one pattern: await the call, reject failure
 * statuses, then expose the body source. The file download layers on the block download, copying
 * the source to disk chunk by chunk. The size helpers read Content-Length from a HEAD, ranged GET
 * or already received response.
 */
package com.briridor.playassure.internal.download

import android.net.TrafficStats
import com.briridor.common.utility.Logger
import com.briridor.playassure.PlayAssureManager
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import okio.BufferedSource
import okio.buffer
import okio.sink
import ru.gildor.coroutines.okhttp.await

/**
 * The default IO dispatcher is a fixed pool of maxConcurrentReads threads, so at most that many
 * downloads run their body work in parallel.
 */
internal class BaseDownloader(maxConcurrentRequests: Int = 5, maxConcurrentReads: Int = 5, private val IODispatcher: CoroutineDispatcher = Executors.newFixedThreadPool(maxConcurrentReads).asCoroutineDispatcher(), httpInterceptor: Interceptor? = null) {
    private val client: OkHttpClient

    init {
        val builder = OkHttpClient.Builder()
        if (httpInterceptor != null) builder.addInterceptor(httpInterceptor)
        client = builder.build()
        // This caps how many calls the client's dispatcher runs at once. With the default of 5, a
        // sixth concurrent call waits in the dispatcher's queue.
        client.dispatcher.maxRequests = maxConcurrentRequests
    }

    suspend fun downloadToBuffer(request: Request, forCache: Boolean = true, bitrate: Long = 0): DownloadResponse = withContext(IODispatcher) {
        // Tag socket traffic from this thread for network usage accounting
        TrafficStats.setThreadStatsTag(PlayAssureManager.PLAYASSURE_TRAFFIC_STATS_TAG)
        val response = client.newCall(request).await()
        if (!response.isSuccessful) {
            // A 404 throws IOException and any other failure status throws IllegalStateException,
            // so callers can tell a missing resource apart from other errors. The response is
            // closed first.
            response.close()
            if (response.code == 404) throw IOException("Unexpected HTTP response code: ${response.code} requesting ${request.url}") else throw IllegalStateException("Unexpected HTTP response code: ${response.code} requesting ${request.url}")
        }
        val body = response.body ?: throw IllegalArgumentException("Body is null")
        // The response is handed over unclosed with its live body source, so the receiver owns it
        // and must close it. The expected size is -1 when Content-Length is not a number.
        DownloadResponse(response, body.source(), getExpectedSize(response))
    }

    suspend fun downloadToBlock(request: Request, block: (suspend ((BufferedSource) -> Long)), forCache: Boolean = true, bitrate: Long = 0): Long = withContext(IODispatcher) {
        val response = client.newCall(request).await()
        if (!response.isSuccessful) {
            response.close()
            // This keeps the same split as the buffer download: 404 raises IOException and any
            // other failure status raises IllegalStateException.
            if (response.code == 404) throw IOException("") else throw IllegalStateException("Unexpected HTTP response code: ${response.code}")
        }
        val body = response.body ?: throw IllegalArgumentException("Body is null")
        // `use` closes the body source once the block returns or throws, so the block must finish
        // reading inside this call.
        body.source().use {
            return@withContext block(it)
        }
    }

    suspend fun downloadToFile(request: Request, file: File, bitrate: Long = 0, bufferSize: Long = 8192): File = withContext(IODispatcher) {
        downloadToBlock(request, { source ->
            var bytes = 0L
            var finished = false
            val buffer = Buffer()
            file.sink().buffer().use { out ->
                while (isActive) {
                    // Each pass moves at most bufferSize bytes into the scratch buffer. With the
                    // default 8192, a 20000-byte body takes reads of up to 8192 bytes and ends
                    // when a read returns -1.
                    val read = source.read(buffer, bufferSize)
                    if (read == -1L) {
                        finished = true
                        break
                    } else {
                        // Each chunk is flushed right away, so bytes already read reach the file
                        // even if a later read fails.
                        out.write(buffer, read)
                        out.flush()
                        bytes += read
                    }
                }
                // The loop also exits when the coroutine is no longer active. Without -1 having
                // been seen, the partial file is reported as an IOException.
                if (!finished) throw IOException("Cancelled")
                return@downloadToBlock bytes
            }
        }, true, bitrate)
        file
    }

    private fun getExpectedSize(response: Response): Long {
        return try {
            // An unparseable header becomes -1. A missing header or failure status stays 0,
            // because the overload below returns 0 in those cases.
            getContentLength(response)
        } catch (e: IOException) {
            -1
        }
    }

    @Throws(IOException::class)
    fun getContentLength(response: Response): Long {
        var contentLength: Long = 0
        try {
            if (response.isSuccessful) {
                val contentLengthHeader = response.header("Content-Length")
                if (contentLengthHeader != null) {
                    contentLength = contentLengthHeader.toLong()
                    // A parsed value of zero or less is logged but still returned as is.
                    if (contentLength <= 0) {
                        Logger.e("Expected size from Content-Length request was invalid. Response: ${response.headers},  URL: ${response.request.url}")
                    }
                } else {
                    Logger.e("Missing Content-Length property in Response: ${response.headers}, URL: ${response.request.url}")
                }
            } else {
                Logger.e("HEAD request failed with HTTP error code ${response.code}, URL: ${response.request.url}")
            }
        } catch (e: NumberFormatException) {
            // Non-numeric text such as "abc" becomes an IOException, which callers can handle as a
            // size lookup failure.
            throw IOException("Invalid Content-Length found. Response: ${response.headers},  URL: ${response.request.url}", e)
        }
        return contentLength
    }

    suspend fun getContentLength(url: String): Long {
        // `use` closes the HEAD response after its headers are read.
        return client.newCall(Request.Builder().head().url(url).build()).await().use {
            getContentLength(it)
        }
    }

    fun pingNetworkDownload(url: String): Long {
        // The Range header asks for bytes 1 through 100000. A server that honours it reports a
        // Content-Length of 100000 or less.
        val request = Request.Builder().url(url).addHeader("Range", "bytes=1-100000").build()
        var bytesDownloaded: Long = 0
        // execute blocks the calling thread and does not run on the IO dispatcher. A failure
        // status leaves the result at 0.
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                bytesDownloaded = getContentLength(response)
            } else {
                Logger.e("GET request failed with HTTP error code ${response.code}, URL: $url")
            }
        }
        return bytesDownloaded
    }
}
