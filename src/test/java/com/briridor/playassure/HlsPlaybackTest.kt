/*
 * Robolectric tests that play an HLS presentation through the proxy. HlsOrigin runs a
 * MockWebServer serving a master playlist, media playlists with optional AES-128 key lines,
 * deterministic segment bytes per rendition and index, and 16-byte key files, logging each
 * requested path. Each test starts a PlaybackHarness on the origin's master URL, reads the
 * rewritten playlists as a player would, and checks the bytes it gets, what ends up in the cache
 * directory, how often the origin was asked for each segment, and the manager's read-ahead, queue
 * and event state. tearDown stops the harness, when one was started, and then the origin.
 */
package com.briridor.playassure

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An HLS origin: two video variants, one audio and one subtitle rendition, [count] segments each. */
private class HlsOrigin(val count: Int = 12, val master: String? = null, val keyUri: String? = null) {
    /**
     * Paths after "/hls/" in arrival order; a CopyOnWriteArrayList since the server's threads add
     * while tests count.
     */
    val requests = CopyOnWriteArrayList<String>()
    val server = MockWebServer()
    val variants = listOf("low" to 800_000, "high" to 2_000_000)

    /**
     * Sizes grow by 10 bytes per index and the content mixes in the rendition name, so segments of
     * different renditions or indexes differ and a cached file can be matched to one of them.
     */
    fun bytes(rendition: String, idx: Int) = ByteArray(4000 + idx * 10) { (it * 31 + idx * 7 + rendition.hashCode()).toByte() }

    /**
     * A media playlist of count 4 s segments named rendition/segN.ts from 1 upward, ending with
     * EXT-X-ENDLIST.
     */
    fun media(rendition: String) = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n")
        // The key line is added only when a key URI is given, and it is then repeated in every
        // media playlist.
        keyUri?.let { append("#EXT-X-KEY:METHOD=AES-128,URI=\"$it\",IV=0x000102030405060708090a0b0c0d0e0f\n") }
        for (i in 1..count) append("#EXTINF:4.0,\n$rendition/seg$i.ts\n")
        append("#EXT-X-ENDLIST\n")
    }

    fun requestsOf(path: String) = requests.count { it == path }

    init {
        val defaultMaster = buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n")
            append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"audio.m3u8\"\n")
            append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",URI=\"subs.m3u8\"\n")
            // Variants are written in list order, low then high, each pointing at the one audio
            // and subtitle group.
            for ((name, bw) in variants)
                append("#EXT-X-STREAM-INF:BANDWIDTH=$bw,CODECS=\"avc1.4d401f,mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"subs\"\n$name.m3u8\n")
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The rendition name is the part before the slash and the index the number after
                // "seg", so "low/seg12.ts" gives bytes("low", 12).
                val path = request.path!!.removePrefix("/hls/")
                requests.add(path)
                val body: Any? = when {
                    // A given master replaces the default one, which is how a non-playlist master
                    // is served.
                    path == "master.m3u8" -> master ?: defaultMaster
                    path.endsWith(".m3u8") -> media(path.removeSuffix(".m3u8"))
                    path.endsWith(".ts") -> bytes(path.substringBefore('/'), path.substringAfter("seg").removeSuffix(".ts").toInt())
                    // Any .bin path answers the same 16 key bytes.
                    path.endsWith(".bin") -> ByteArray(16) { it.toByte() }
                    else -> null
                }
                return when (body) {
                    is String -> MockResponse().setBody(body)
                    is ByteArray -> MockResponse().setBody(Buffer().write(body))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        // Started after the dispatcher is set, on a free loopback port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val url: String get() = server.url("/hls/master.m3u8").toString()
}

@RunWith(RobolectricTestRunner::class)
class HlsPlaybackTest {
    private lateinit var origin: HlsOrigin
    private lateinit var h: PlaybackHarness

    /**
     * The origin is stored before the harness is built, so tearDown can stop it even if the
     * harness fails to start.
     */
    private fun start(origin: HlsOrigin = HlsOrigin(), configure: PlayAssureConfig.Builder.() -> Unit = {}) {
        this.origin = origin
        h = PlaybackHarness(origin.url, configure)
    }

    @After
    fun tearDown() {
        // h is lateinit; the check skips shutdown when no test call got as far as creating it.
        if (::h.isInitialized) h.shutdown()
        origin.server.shutdown()
    }

    /**
     * URI lines of a playlist: every line that is neither blank nor a tag.
     */
    private fun uris(playlist: String) = playlist.lines().filter { it.isNotBlank() && !it.startsWith("#") }

    /**
     * The greedy .* makes the match take the last URI=" on the first line of the given TYPE.
     */
    private fun mediaUri(master: String, type: String) = Regex("TYPE=$type,.*URI=\"([^\"]+)\"").find(master)!!.groupValues[1]

    /** The proxied segment URIs of a variant ("low" or "high") as the player reads them. */
    private fun segments(variant: String): List<String> =
        uris(h.getText(uris(h.getText(h.streamingUrl)).single { it.startsWith(variant) }))

    private fun onDisk(bytes: ByteArray) = h.cachedFiles().any { it.readBytes().contentEquals(bytes) }

    private fun originSegmentRequests(variant: String, indexes: IntRange) = indexes.sumOf { origin.requestsOf("$variant/seg$it.ts") }

    @Test
    fun playerPlaysHlsThroughProxy() {
        // minimumStartingIndex(2) is set through the builder.
        start { minimumStartingIndex(2) }
        val master = h.getText(h.streamingUrl)
        val variants = uris(master)
        assertEquals(listOf("low", "high"), variants.map { it.substringBefore('.') })
        assertTrue(master, master.contains("BANDWIDTH=800000") && master.contains("BANDWIDTH=2000000"))
        val renditions = listOf(mediaUri(master, "AUDIO"), mediaUri(master, "SUBTITLES"))
        (variants + renditions).forEach { assertTrue(it, Regex("\\?sa=1&mid=[0-9a-f-]{36}$").containsMatchIn(it)) }
        renditions.zip(listOf("audio", "subs")).forEach { (uri, name) ->
            val playlist = uris(h.getText(uri))
            // Audio and subtitle renditions keep all count segments, and their first segment
            // carries the origin's bytes.
            assertEquals(uri, origin.count, playlist.size)
            assertArrayEquals(origin.bytes(name, 1), h.getBytes(playlist[0]))
        }

        variants.forEach { assertEquals(it, origin.count, uris(h.getText(it)).size) }
        val segs = segments("low")
        // Segment URIs end in sid, an idx counting from 1, and isv.
        segs.forEachIndexed { i, s -> assertTrue(s, Regex("\\?sa=1&sid=[0-9a-f-]{36}&idx=${i + 1}&isv$").containsMatchIn(s)) }
        for (i in 1..3) {
            assertArrayEquals(origin.bytes("low", i), h.getBytes(segs[i - 1]))
            waitFor("segment $i on disk") { onDisk(origin.bytes("low", i)) }
        }
        assertArrayEquals(origin.bytes("low", 1), h.getBytes(segs[0]))
        // Fetching segment 1 again is served without a second origin request.
        assertEquals(1, origin.requestsOf("low/seg1.ts"))

        // Later segments of the preferred (lowest) variant are read ahead and cached.
        waitFor("read-ahead") { onDisk(origin.bytes("low", origin.count)) }
        // No segment of the high variant is requested, during read-ahead or otherwise.
        assertEquals(0, originSegmentRequests("high", 1..origin.count))

        // The proxy answers 404 when the variant's mid is replaced by one it did not hand out.
        assertEquals(404, h.get(variants[0].substringBefore("mid=") + "mid=00000000-0000-0000-0000-000000000000").code)
        runBlocking {
            // findSourceURL maps a proxy path, the streaming URL's text after host and port, back
            // to the origin URL.
            assertEquals(origin.url, h.manager.findSourceURL("/" + h.streamingUrl.substringAfter("localhost:").substringAfter("/")))
            assertEquals(origin.server.url("/hls/low/seg2.ts").toString(), h.manager.findSourceURL("/" + segs[1]))
        }
    }

    @Test
    fun segmentIsDownloadedFoundOnDiskOrTakenFromHigherBitrate() {
        start()
        val low = segments("low")
        val high = segments("high")
        // Downloaded: the origin is asked once; found on disk: it is not asked again.
        repeat(2) { assertArrayEquals(origin.bytes("low", 2), h.getBytes(low[1])) }
        // The repeated fetch leaves the origin's count at one.
        assertEquals(1, origin.requestsOf("low/seg2.ts"))
        // A higher bitrate copy on disk is served for a lower bitrate request.
        assertArrayEquals(origin.bytes("high", 3), h.getBytes(high[2]))
        // The test waits until the high copy is on disk, so the lower-bitrate request below can be
        // served from it.
        waitFor("high segment on disk") { onDisk(origin.bytes("high", 3)) }
        assertArrayEquals(origin.bytes("high", 3), h.getBytes(low[2]))
        // No request for the low copy ever reaches the origin.
        assertEquals(0, origin.requestsOf("low/seg3.ts"))
    }

    @Test
    fun relativeKeyUriResolvesAgainstThePlaylist() {
        start(HlsOrigin(keyUri = "keys/k1.bin"))
        val keyLine = h.getText(uris(h.getText(h.streamingUrl)).first()).lines().single { it.startsWith("#EXT-X-KEY") }
        val keyUri = Regex("URI=\"([^\"]+)\"").find(keyLine)!!.groupValues[1]
        // The rewritten key URI is a proxy URL carrying eid.
        assertTrue(keyUri, keyUri.contains("eid="))
        // The relative "keys/k1.bin" resolves against the playlist's directory /hls/, not against
        // the proxy.
        assertEquals(origin.server.url("/hls/keys/k1.bin").toString(), runBlocking { h.manager.findSourceURL("/$keyUri") })
    }

    @Test
    fun readAheadStopsAtLookaheadMaximum() {
        // Read-ahead is capped at three video segments through the builder.
        start { minimumStartingIndex(2).lookAheadMaximumVideoSegmentDownloadCount(3) }
        val low = segments("low")
        val config = h.manager.internalConfig
        // Idle means no read-ahead job is running.
        val idle = { config.videoStreamCacheProcessingControl.job?.isActive != true }
        for (i in 1..3) h.getBytes(low[i - 1])
        waitFor("read-ahead maximum") { config.lookAheadSegmentDownloadCount == 3 && idle() }
        val readAhead = (4..origin.count).filter { origin.requestsOf("low/seg$it.ts") > 0 }
        // Exactly three segments beyond the first three were read ahead.
        assertEquals(3, readAhead.size)
        // The player's next segment brings no further read-ahead while the maximum stands.
        val next = (4..origin.count).first { it !in readAhead }
        h.getBytes(low[next - 1])
        waitFor("read-ahead decision") { idle() }
        // Only the segment the player itself fetched is added, bringing the count to four.
        assertEquals(4, (4..origin.count).count { origin.requestsOf("low/seg$it.ts") > 0 })
        // Playing a read-ahead segment frees one place, which is read ahead again.
        h.getBytes(low[readAhead.first() - 1])
        // Waits until a fifth segment past index 3 has been requested and the job has stopped.
        waitFor("one more read-ahead") { (4..origin.count).count { origin.requestsOf("low/seg$it.ts") > 0 } == 5 && idle() }
        // The read-ahead count stays at its maximum of three.
        assertEquals(3, config.lookAheadSegmentDownloadCount)
    }

    @Test
    fun readAheadIsQueuedWhileNetworkIsLost() {
        start { minimumStartingIndex(2) }
        val low = segments("low")
        h.getBytes(low[0])
        // With the network marked unavailable, the player's own request is still fetched and
        // served.
        h.networkAvailable(false)
        assertArrayEquals(origin.bytes("low", 2), h.getBytes(low[1]))
        // The read-ahead is held as one pending request and no job is started.
        assertEquals(1, h.manager.cacheManager.pendingRequestItems.size)
        assertEquals(null, h.manager.internalConfig.videoStreamCacheProcessingControl.job)
        assertEquals(0, originSegmentRequests("low", 3..origin.count))
        h.networkAvailable(true)
        // Once the network returns, the pending read-ahead runs through to the last segment and
        // the queue empties.
        waitFor("read-ahead after the network is back") { onDisk(origin.bytes("low", origin.count)) }
        assertTrue(h.manager.cacheManager.pendingRequestItems.isEmpty())
    }

    @Test
    fun masterThatIsNotAPlaylistIsReportedAsParsingFailure() {
        start(HlsOrigin(master = "<html>not a playlist</html>\n"))
        // A master that is not a playlist gives the player 404.
        assertEquals(404, h.get(h.streamingUrl).code)
        assertTrue(h.observer.calls.toString(), h.observer.calls.any { it.startsWith("parseFail:") })
        // The failure is also recorded as a MANIFEST_PARSING_FAILURE event.
        assertTrue(h.manager.eventRepository!!.events.any { it["error_code"] == "MANIFEST_PARSING_FAILURE" })
    }
}
