package com.briridor.playassure.proxy

import android.content.Context
import com.briridor.playassure.PlayAssureConfig
import com.briridor.playassure.PlayAssureManager
import com.briridor.playassure.PlayAssureStatus
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.Source
import okio.Timeout
import okio.buffer
import okio.sink
import okio.source
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayAssureProxyWebServerTest {

    private lateinit var manager: PlayAssureManager
    private lateinit var server: PlayAssureProxyWebServer

    /** Records what the server told it; closes the source as the library's closer does. */
    private class RecordingCloser : ClosableDownloader() {
        val bytesSent = LinkedBlockingQueue<Long>()
        override fun closeBuffer(source: BufferedSource, readSize: Long) {
            source.close()
            bytesSent.add(readSize)
        }
    }

    private class Client(port: Int) {
        val socket = Socket("127.0.0.1", port)
        val source: BufferedSource = socket.source().buffer()
        val sink: BufferedSink = socket.sink().buffer()

        /** Sends a request and reads status and headers; returns the status line and the headers. */
        fun request(method: String, path: String): Pair<String, Map<String, String>> {
            sink.writeUtf8("$method $path HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").flush()
            val status = source.readUtf8LineStrict()
            val headers = mutableMapOf<String, String>()
            while (true) {
                val line = source.readUtf8LineStrict()
                if (line.isEmpty()) break
                headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':').trim()
            }
            return status to headers
        }

        fun get(path: String): Triple<String, Map<String, String>, ByteArray> {
            val (status, headers) = request("GET", path)
            return Triple(status, headers, source.readByteArray(headers.getValue("content-length").toLong()))
        }
    }

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        val observer = java.lang.reflect.Proxy.newProxyInstance(
            PlayAssureStatus::class.java.classLoader, arrayOf(PlayAssureStatus::class.java)
        ) { _, _, _ -> null } as PlayAssureStatus
        // A streaming session: the manager starts no server of its own, the tests start theirs.
        context.getSharedPreferences("briridor_registry", Context.MODE_PRIVATE).edit()
            .putString("a_b_playback_percentage_override", "0").commit()
        val config = PlayAssureConfig.Builder(context).playAssureObserver(observer).build()
        manager = PlayAssureManager(context, "", config)
        server = PlayAssureProxyWebServer(manager)
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun tearDown() {
        server.close()
        manager.initializeJob?.cancel()
    }

    private fun bytes(size: Int) = ByteArray(size) { (it % 251).toByte() }

    @Test
    fun bodyIsStreamedWithItsLengthAndTheCloserIsToldTheBytesSent() {
        val content = bytes(200_000)
        val closer = RecordingCloser()
        val requests = LinkedBlockingQueue<RecordedRequest>()
        server.dispatcher = object : PlayAssureQueueDispatcher() {
            override fun dispatch(request: RecordedRequest): PlayAssureServerResponse {
                requests.add(request)
                return PlayAssureServerResponse().status("HTTP/1.1 200 OK")
                    .setContinuousBody(Buffer().write(content), content.size.toLong(), closer)
                    .throttleBody(64 * 1024, 1, TimeUnit.MILLISECONDS)
            }
        }
        val client = Client(server.port)

        val (status, headers, body) = client.get("/segment.ts?sa=1&idx=3")
        assertEquals("HTTP/1.1 200 OK", status)
        assertEquals("200000", headers["content-length"])
        assertTrue(content.contentEquals(body))
        assertEquals(200_000L, closer.bytesSent.poll(5, TimeUnit.SECONDS))
        val request = requests.poll(5, TimeUnit.SECONDS)!!
        assertEquals("GET", request.method)
        assertEquals("/segment.ts?sa=1&idx=3", request.path)
        assertEquals("127.0.0.1", request.headers["host"])

        // HEAD on the same connection: the length, no body, and the closer is told 0.
        val (headStatus, headHeaders) = client.request("HEAD", "/segment.ts")
        assertEquals("HTTP/1.1 200 OK", headStatus)
        assertEquals("200000", headHeaders["content-length"])
        assertEquals(0L, closer.bytesSent.poll(5, TimeUnit.SECONDS))
        assertEquals("HTTP/1.1 200 OK", client.get("/again").first)
        client.socket.close()
    }

    @Test
    fun closerIsToldTheBytesSentWhenThePlayerHangsUp() {
        val size = 256L * 1024 * 1024
        val endless = object : Source {
            override fun read(sink: Buffer, byteCount: Long): Long {
                sink.write(ByteArray(minOf(byteCount, 8192L).toInt()))
                return minOf(byteCount, 8192L)
            }
            override fun timeout() = Timeout.NONE
            override fun close() {}
        }
        val closer = RecordingCloser()
        server.dispatcher = object : PlayAssureQueueDispatcher() {
            override fun dispatch(request: RecordedRequest): PlayAssureServerResponse {
                val response = PlayAssureServerResponse().status("HTTP/1.1 200 OK")
                return if (request.path == "/segment.ts") response.setContinuousBody(endless.buffer(), size, closer) else response
            }
        }
        val client = Client(server.port)
        val (status, headers) = client.request("GET", "/segment.ts")
        assertEquals("HTTP/1.1 200 OK", status)
        assertEquals(size.toString(), headers["content-length"])
        client.source.readByteArray(1000)
        client.socket.close()

        val sent = closer.bytesSent.poll(10, TimeUnit.SECONDS)
        assertNotNull(sent)
        assertTrue("sent $sent", sent!! in 1000 until size)
        // The server still serves new connections.
        assertTrue(Client(server.port).get("/next").first.startsWith("HTTP/1.1 200"))
    }

    @Test
    fun throwingDispatcherAnswers500AndTheConnectionKeepsServing() {
        server.dispatcher = object : PlayAssureQueueDispatcher() {
            override fun dispatch(request: RecordedRequest): PlayAssureServerResponse {
                if (request.path == "/boom") throw IllegalStateException("boom")
                return PlayAssureServerResponse().status("HTTP/1.1 200 OK")
            }
        }
        val client = Client(server.port)
        val (status, headers, body) = client.get("/boom")
        assertEquals("HTTP/1.1 500 INTERNAL SERVER ERROR", status)
        assertEquals("0", headers["content-length"])
        assertEquals(0, body.size)
        assertEquals("HTTP/1.1 200 OK", client.get("/fine").first)
        client.socket.close()
    }

    @Test
    fun answers404BeforeAHandlerIsInstalledAndCloseFreesThePort() {
        assertEquals(PlayAssureQueueDispatcher::class.java, server.dispatcher.javaClass)
        assertTrue(server.started)
        val port = server.port
        val client = Client(port)
        assertTrue(client.get("/virtualasset.m3u8?sa=1").first.startsWith("HTTP/1.1 404"))
        client.socket.close()

        server.close()
        assertFalse(server.started)
        try {
            Socket("127.0.0.1", port).close()
            throw AssertionError("port $port still accepts connections")
        } catch (e: IOException) {
            // Refused: nothing listens any more.
        }
        ServerSocket().use {
            it.reuseAddress = true
            it.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port))
        }
    }
}
