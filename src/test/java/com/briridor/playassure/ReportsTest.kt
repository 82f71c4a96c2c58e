/*
 * Runs a PlaybackHarness against a local MockWebServer origin that serves an HLS master with an
 * audio and a subtitle rendition and two video variants. It then plays through the harness as a
 * player would and checks what the manager reports: the observer's bitrate and progress calls, the
 * statistics from report(), and the final play_session event after shutdown. Each test gets a
 * fresh origin and harness in setUp, and both are shut down in tearDown. The requested list
 * records the paths the origin served, so a cache hit can be told apart from an origin fetch.
 */
package com.briridor.playassure

import com.briridor.common.data.events.data.PlayStatsEventData
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private val origin = MockWebServer()
    /**
     * Paths without their leading slash, added from the server's dispatcher threads; the cache
     * test counts entries here to show that a repeated segment never reached the origin.
     */
    private val requested = CopyOnWriteArrayList<String>()
    private lateinit var harness: PlaybackHarness
    /**
     * Both variants share this CODECS value, and the first test expects both to be reported active
     * because of it.
     */
    private val codecs = "avc1.4d401f,mp4a.40.2"

    /**
     * A VOD playlist of SEGMENTS 4-second segments named after it, relative to its own URL: for
     * "low" and SEGMENTS 4 these are low_1.ts to low_4.ts.
     */
    private fun variant(name: String) = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
        for (i in 1..SEGMENTS) append("#EXTINF:4.0,\n${name}_$i.ts\n")
        append("#EXT-X-ENDLIST\n")
    }

    @Before
    fun setUp() {
        origin.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath.removePrefix("/")
                requested.add(path)
                return when {
                    path == "master.m3u8" -> MockResponse().setBody(
                        "#EXTM3U\n" +
                            "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",URI=\"audio.m3u8\"\n" +
                            "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"French\",LANGUAGE=\"fr\",URI=\"subs.m3u8\"\n" +
                            "#EXT-X-STREAM-INF:BANDWIDTH=1000000,CODECS=\"$codecs\",RESOLUTION=640x360,AUDIO=\"aud\",SUBTITLES=\"subs\"\nlow.m3u8\n" +
                            "#EXT-X-STREAM-INF:BANDWIDTH=2000000,CODECS=\"$codecs\",RESOLUTION=1280x720,AUDIO=\"aud\",SUBTITLES=\"subs\"\nhigh.m3u8\n")
                    // Every other playlist, audio.m3u8 and subs.m3u8 included, gets a variant body
                    // named after its file, so each rendition also has SEGMENTS segments.
                    path.endsWith(".m3u8") -> MockResponse().setBody(variant(path.removeSuffix(".m3u8")))
                    // Each segment is exactly SEGMENT_BYTES long, and every byte is the low byte
                    // of its path's hashCode, so the size is fixed and the content depends on the
                    // path.
                    path.endsWith(".ts") -> MockResponse().setBody(Buffer().write(ByteArray(SEGMENT_BYTES) { path.hashCode().toByte() }))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        // Port 0 lets the system choose a free port; origin.url builds URLs with whichever port it
        // chose.
        origin.start(InetAddress.getByName("127.0.0.1"), 0)
        // Built only after the origin is listening, because the harness parses the master while it
        // is constructed.
        harness = PlaybackHarness(origin.url("/master.m3u8").toString())
    }

    @After
    fun tearDown() {
        // In the test that has already shut down, this wait passes at once, because the Shutdown
        // call is still recorded.
        harness.shutdown()
        origin.shutdown()
    }

    /** The player's requests: master, a variant playlist and its segments [from]..[to]. */
    private fun play(variant: String, from: Int, to: Int) {
        // Requests go to the streaming URL, not to the origin; from and to are 1-based and
        // inclusive, so play("low", 2, 2) fetches only low_2.ts.
        val master = harness.streamingUrl.toHttpUrl()
        // Tag lines start with "#", so only a URI line can begin with the variant name; the first
        // such line is resolved against the master's URL.
        val variantUrl = master.resolve(harness.getText(master.toString()).lines().first { it.startsWith(variant) })!!
        val segments = harness.getText(variantUrl.toString()).lines().filter { it.isNotBlank() && !it.startsWith("#") }
        // segments[i - 1] turns the 1-based segment number into a list index.
        for (i in from..to) harness.getBytes(variantUrl.resolve(segments[i - 1]).toString())
    }

    @Test
    fun playbackReportsBitrateChangesAndProgress() {
        val observer = harness.observer
        // The player reads the audio and subtitle playlists too.
        val master = harness.streamingUrl.toHttpUrl()
        // Fetches every URI attribute in the master, here audio.m3u8 and subs.m3u8, before any
        // video request.
        Regex("URI=\"([^\"]+)\"").findAll(harness.getText(master.toString())).forEach { harness.getText(master.resolve(it.groupValues[1]).toString()) }
        play("low", 1, 1)
        // Each step waits because observers are told on the main looper, which waitFor idles.
        waitFor("low bitrate report") { observer.bitrateReports.size == 1 }
        play("low", 2, 2)
        waitFor("low progress report") { observer.progressReports.size == 1 }
        play("high", 3, 3)
        waitFor("high bitrate report") { observer.bitrateReports.size == 2 }

        // First segment of a variant: a bitrate change; the next segment of it: progress.
        assertEquals(listOf("bitrate", "progress", "bitrate"), observer.calls.filter { it == "bitrate" || it == "progress" })
        // Keyed by bitrate so that each variant's entry can be checked whatever order they come
        // in.
        val first = observer.bitrateReports[0].iVideoStreams.associateBy { it.bitrate }
        // Both variants share the CODECS, so both are active; Monitor targets the lowest.
        assertEquals(setOf(1_000_000L, 2_000_000L), first.keys)
        // The download count is copied from the report itself, so it is the only field this
        // comparison leaves unchecked.
        assertEquals(PlayAssureStatusInfoVideoStream(SEGMENTS, 1, first.getValue(1_000_000L).downloadCount, 1_000_000L,
            "avc1.4d401f,mp4a.40.2", "640x360", true, false), first.getValue(1_000_000L))
        assertEquals(0, first.getValue(2_000_000L).requestedCount)
        assertTrue(first.values.none { it.currentlyThrottled })
        // After low_1.ts and low_2.ts, the low variant shows 2 requests.
        assertEquals(2, observer.progressReports[0].iVideoStreams.first { it.bitrate == 1_000_000L }.requestedCount)
        val second = observer.bitrateReports[1].iVideoStreams.associateBy { it.bitrate }
        assertEquals(1, second.getValue(2_000_000L).requestedCount)
        assertEquals("1000000,2000000", observer.bitrateReports[1].availableBitrates)
        assertEquals(listOf(PlayAssureStatusInfoAudioStream(SEGMENTS, 0, "English")), observer.bitrateReports[1].iAudioStreams)
        assertEquals(listOf(PlayAssureStatusInfoSubtitleStream(SEGMENTS, 0, "fr")), observer.bitrateReports[1].iSubTitles)
    }

    @Test
    fun reportGivesSessionStatisticsAndTheFinalEventAfterShutdown() {
        val manager = harness.manager
        PlayStatsEventData.registerReporter(harness.streamingUrl, manager)
        play("low", 1, SEGMENTS)
        waitFor("all segments downloaded") { manager.complete }
        // The same path as the first segment, which has now been downloaded.
        play("low", 1, 1) // served from the cache this time
        // report() is polled until the hit shows, rather than read once.
        waitFor("cache hit counted") { manager.report()["play_pam_cache_segment_hit_count"] == 1 }
        // The origin was asked for low_1.ts only once, so the repeat came from the cache.
        assertEquals(1, requested.count { it == "low_1.ts" })

        val report = manager.report()
        assertEquals(1, report["play_session_type"])
        assertEquals(0, report["play_session_finalized"])
        assertEquals(origin.url("/master.m3u8").toString(), report["play_manifest_url"])
        assertTrue((report["play_manifest_hash"] as String).matches(Regex("[0-9a-f]{64}")))
        // 4 segments × 20,000 bytes = 80,000.
        assertEquals(SEGMENTS * SEGMENT_BYTES.toLong(), report["play_pam_bytes"])
        assertEquals(1, report["play_pam_download_complete"])
        // Four first requests plus the one repeat make 5.
        assertEquals(SEGMENTS + 1, report["play_pam_segment_request_count"])
        assertEquals(SEGMENTS, report["play_pam_segment_count"])
        // The single hit is one segment's 20,000 bytes.
        assertEquals(SEGMENT_BYTES.toLong(), report["play_pam_cache_bytes_hit_count"])
        assertEquals(1_000_000L, report["play_pam_bitrate"])
        assertEquals(PlayAssureProcessingMode.Monitor.ordinal, report["play_pam_processing_mode"])
        assertTrue((report["play_pam_download_elapse"] as Int) >= 0)

        harness.shutdown()
        // A lambda, so each poll reads the repository's events again.
        val events = { manager.eventRepository!!.events.filter { it["event_type"] == "play_session" } }
        waitFor("play session event") { events().isNotEmpty() }
        val event = events().single()
        assertEquals(1, event["play_session_finalized"])
        assertEquals(report["play_manifest_hash"], event["play_manifest_hash"])
        assertEquals(SEGMENTS + 1, event["play_pam_segment_request_count"])
        // Once the session is finalized, report() gives an empty map.
        assertEquals(emptyMap<String, Any?>(), manager.report())
    }

    companion object {
        const val SEGMENTS = 4
        const val SEGMENT_BYTES = 20_000
    }
}
