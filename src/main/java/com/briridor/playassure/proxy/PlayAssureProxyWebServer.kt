package com.briridor.playassure.proxy

import com.briridor.common.utility.Logger
import com.briridor.playassure.PlayAssureManager
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Headers
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.buffer
import okio.sink
import okio.source

/**
 * The local HTTP/1.1 server the player talks to. Each connection is served on its own thread and
 * kept alive between requests; each GET or HEAD is handed to [dispatcher].
 *
 * The server also tells the [manager] when the player is busy: once the requests in progress
 * reach the config's minimumActiveRequestThreshold, read-ahead is stopped; once they fall back to
 * minimumWebServerIdleThreshold, it is started again from the last video segment the player
 * requested.
 */
internal class PlayAssureProxyWebServer(private val manager: PlayAssureManager) : Closeable {

    /**
     * Answers the requests. A plain [PlayAssureQueueDispatcher] (404) until the manager installs
     * its [ProxyRequestHandler].
     */
    @Volatile
    var dispatcher: PlayAssureQueueDispatcher = PlayAssureQueueDispatcher()

    @Volatile
    var started = false
        private set

    /**
     * The bound port, -1 before [start].
     */
    @Volatile
    var port: Int = -1
        private set

    /**
     * The host name of the bound address.
     */
    val hostName: String
        get() = boundAddress?.hostName ?: throw IllegalStateException("Web server not started")

    @Volatile
    private var boundAddress: InetAddress? = null
    private var serverSocket: ServerSocket? = null
    private var executor: ExecutorService? = null
    private val openSockets: MutableSet<Socket> = Collections.newSetFromMap(ConcurrentHashMap())

    // Both guarded by processingLock.
    private val processingLock = Any()
    private var requestsInProgress = 0
    private var processingStopped = false

    /**
     * Binds to [address] and [port] (0: the system picks a free port) and starts accepting
     * connections.
     *
     * @throws IOException when the port cannot be bound
     */
    @Synchronized
    @Throws(IOException::class)
    fun start(address: InetAddress, port: Int) {
        check(!started) { "Web server already started" }
        val socket = ServerSocket()
        try {
            socket.reuseAddress = port != 0
            socket.bind(InetSocketAddress(address, port), BACKLOG)
        } catch (e: IOException) {
            socket.close()
            throw e
        }
        serverSocket = socket
        boundAddress = address
        this.port = socket.localPort
        val threadCount = AtomicInteger()
        val pool = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "PlayAssureProxyWebServer ${this.port} #${threadCount.incrementAndGet()}").apply { isDaemon = true }
        }
        executor = pool
        started = true
        pool.execute { acceptConnections(socket, pool) }
        Logger.v("Proxy web server listening on ${address.hostAddress}:${this.port}")
    }

    /**
     * Stops accepting, closes every connection and waits for their threads to end.
     *
     * @throws IOException when the connections do not end within a few seconds
     */
    @Synchronized
    @Throws(IOException::class)
    override fun close() {
        if (!started) return
        started = false
        try {
            serverSocket?.close()
        } catch (e: IOException) {
            Logger.w("Proxy web server socket close failed: ${e.message}")
        }
        closeOpenSockets()
        val pool = executor ?: return
        pool.shutdown()
        try {
            if (!pool.awaitTermination(CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // Interrupting frees threads blocked on a body source; the wait is over anyway.
                pool.shutdownNow()
                throw IOException("Proxy web server connections did not end within $CLOSE_TIMEOUT_SECONDS s")
            }
        } catch (e: InterruptedException) {
            pool.shutdownNow()
            Thread.currentThread().interrupt()
            throw IOException("Interrupted while closing the proxy web server", e)
        }
        Logger.v("Proxy web server on port $port closed")
    }

    private fun closeOpenSockets() {
        synchronized(openSockets) {
            openSockets.forEach {
                try {
                    it.close()
                } catch (e: IOException) {
                    // Closing anyway.
                }
            }
            openSockets.clear()
        }
    }

    private fun acceptConnections(server: ServerSocket, pool: ExecutorService) {
        while (started) {
            val socket = try {
                server.accept()
            } catch (e: IOException) {
                if (started) Logger.e("Proxy web server accept failed: ${e.message}")
                break
            }
            synchronized(openSockets) {
                if (!started) {
                    socket.close()
                    return
                }
                openSockets.add(socket)
            }
            try {
                pool.execute { serveConnection(socket) }
            } catch (e: Exception) {
                // The pool is shutting down.
                openSockets.remove(socket)
                socket.close()
                break
            }
        }
    }

    private fun serveConnection(socket: Socket) {
        try {
            val source = socket.source().buffer()
            val sink = socket.sink().buffer()
            while (started && serveRequest(source, sink)) {
                // Keep-alive: read the next request on the same connection.
            }
        } catch (e: IOException) {
            // The player closed the connection, or the server is closing.
        } catch (e: Exception) {
            Logger.e(e, "Proxy web server connection failed")
        } finally {
            openSockets.remove(socket)
            try {
                socket.close()
            } catch (e: IOException) {
                // Closing anyway.
            }
        }
    }

    /**
     * Reads one request and writes its response.
     *
     * @return whether the connection may serve another request
     */
    private fun serveRequest(source: BufferedSource, sink: BufferedSink): Boolean {
        var requestLine: String
        do {
            if (source.exhausted()) return false
            requestLine = source.readUtf8LineStrict(MAX_LINE_LENGTH)
        } while (requestLine.isEmpty())

        val parts = requestLine.split(' ')
        val headers = try {
            readHeaders(source)
        } catch (e: IllegalArgumentException) {
            null
        }
        if (parts.size != 3 || !parts[2].startsWith("HTTP/") || headers == null) {
            writeResponse(sink, PlayAssureServerResponse().status("HTTP/1.1 400 BAD REQUEST"), head = false, keepAlive = false)
            return false
        }
        val method = parts[0]
        val keepAlive = !headers["Connection"].equals("close", ignoreCase = true)

        if (method != "GET" && method != "HEAD") {
            val response = PlayAssureServerResponse().status("HTTP/1.1 405 METHOD NOT ALLOWED")
            response.addHeader("Allow", "GET, HEAD")
            return writeResponse(sink, response, head = false, keepAlive = keepAlive)
        }

        val request = RecordedRequest(method, parts[1], headers)
        requestStarted()
        try {
            val response = try {
                dispatcher.dispatch(request)
            } catch (e: Throwable) {
                if (e is VirtualMachineError) throw e
                Logger.e("Dispatch of $request failed: ${e.message}. Sending HTTP 500 INTERNAL SERVER ERROR.")
                PlayAssureServerResponse().status("HTTP/1.1 500 INTERNAL SERVER ERROR")
            }
            if (response.status.isEmpty()) {
                response.status("HTTP/1.1 404 NOT FOUND")
            }
            return writeResponse(sink, response, head = method == "HEAD", keepAlive = keepAlive && started)
        } finally {
            requestFinished()
        }
    }

    private fun readHeaders(source: BufferedSource): Headers {
        val builder = Headers.Builder()
        while (true) {
            val line = source.readUtf8LineStrict(MAX_LINE_LENGTH)
            if (line.isEmpty()) return builder.build()
            val colon = line.indexOf(':')
            require(colon > 0) { "Malformed header line" }
            builder.addUnsafeNonAscii(line.substring(0, colon).trim(), line.substring(colon + 1).trim())
        }
    }

    /**
     * Writes the status line, the headers and the body, then tells the body's closer how many
     * bytes were sent, also when writing failed.
     *
     * @return whether the response was written whole and the connection may be kept
     * @throws IOException when the connection failed
     */
    private fun writeResponse(sink: BufferedSink, response: PlayAssureServerResponse, head: Boolean, keepAlive: Boolean): Boolean {
        val body = response.continuousBody
        val expectedSize = if (body != null) response.continuousBodyExpectedSize else 0L
        var sent = 0L
        try {
            sink.writeUtf8(response.status).writeUtf8("\r\n")
            response.headers.forEach { (name, value) ->
                sink.writeUtf8(name).writeUtf8(": ").writeUtf8(value).writeUtf8("\r\n")
            }
            // A body of unknown size is delimited by closing the connection.
            val lengthKnown = expectedSize >= 0
            if (lengthKnown) sink.writeUtf8("Content-Length: $expectedSize\r\n")
            val keep = keepAlive && (lengthKnown || head)
            if (!keep) sink.writeUtf8("Connection: close\r\n")
            sink.writeUtf8("\r\n")
            sink.flush()

            if (body == null || head) return keep

            val limit = if (lengthKnown) expectedSize else Long.MAX_VALUE
            val bytesPerPeriod = response.throttleBytesPerPeriod
            val periodNs = response.throttlePeriodNs
            val startNs = System.nanoTime()
            var periods = 0L
            var sentThisPeriod = 0L
            val buffer = Buffer()
            while (sent < limit) {
                var toRead = minOf(limit - sent, CHUNK_SIZE)
                if (bytesPerPeriod > 0) {
                    if (sentThisPeriod >= bytesPerPeriod) {
                        periods++
                        sentThisPeriod = 0
                        if (periodNs > 0) {
                            val waitNs = startNs + periods * periodNs - System.nanoTime()
                            if (waitNs > 0) TimeUnit.NANOSECONDS.sleep(waitNs)
                        }
                    }
                    toRead = minOf(toRead, bytesPerPeriod - sentThisPeriod)
                }
                val read = body.read(buffer, toRead)
                if (read == -1L) break
                sink.write(buffer, read)
                sink.flush()
                sent += read
                sentThisPeriod += read
            }
            if (lengthKnown && sent < expectedSize) {
                Logger.e("Body source ended after $sent of $expectedSize bytes")
                return false
            }
            return keep
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IOException("Interrupted while sending the body", e)
        } finally {
            if (body != null) {
                try {
                    response.continuousBodyCloser?.closeBuffer(body, sent)
                } catch (e: Exception) {
                    Logger.e(e, "Closing the body source failed")
                }
            }
        }
    }

    private fun requestStarted() {
        synchronized(processingLock) {
            val active = ++requestsInProgress
            if (!processingStopped && active >= manager.config.minimumActiveRequestThreshold) {
                processingStopped = true
                Logger.v("$active requests in progress, stopping read-ahead")
                runHook { manager.stopProcessing() }
            }
        }
    }

    private fun requestFinished() {
        synchronized(processingLock) {
            val active = --requestsInProgress
            if (processingStopped && active <= manager.config.minimumWebServerIdleThreshold) {
                processingStopped = false
                Logger.v("$active requests in progress, restarting read-ahead")
                runHook { manager.startProcessing() }
                runHook {
                    val lastVideoSegment = manager.lastVideoSegmentRequested
                    if (lastVideoSegment != null) manager.restartRequestsForItem(lastVideoSegment)
                }
            }
        }
    }

    private inline fun runHook(hook: () -> Unit) {
        try {
            hook()
        } catch (e: Exception) {
            Logger.e(e, "Read-ahead hook failed")
        }
    }

    private companion object {
        const val BACKLOG = 50
        const val CHUNK_SIZE = 64L * 1024
        const val CLOSE_TIMEOUT_SECONDS = 5L
        const val MAX_LINE_LENGTH = 64L * 1024
    }
}
