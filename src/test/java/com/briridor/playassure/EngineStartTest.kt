/*
 * Robolectric tests for starting and stopping PlayAssureManager. They cover the values and
 * processing mode given by the config builder, the observer calls when the engine is unregistered
 * or its cache directory cannot be created, a refused registration and the unlicensed start after
 * it, the A/B override choosing between plain streaming and the proxy, and that shutdown closes
 * the local web server and notifies only once. startManager sets the override, builds a manager
 * with a recording observer and returns after the first observer call.
 */
package com.briridor.playassure

import java.io.File
import java.io.IOException
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineStartTest {
    /**
     * A loopback URL used as the stream to play; when the override turns the proxy off it comes
     * back unchanged as the streaming URL.
     */
    private val source = "http://127.0.0.1:9/video/master.m3u8"

    /**
     * The override is set before the manager is built, and the helper returns only once the
     * observer has received a first call.
     */
    private fun startManager(abOverride: String?, url: String = source): Pair<PlayAssureManager, RecordingObserver> {
        setABOverride(abOverride)
        val observer = RecordingObserver()
        val manager = PlayAssureManager(context, url, PlayAssureConfig.Builder(context).playAssureObserver(observer).build())
        waitFor("initialization") { observer.calls.isNotEmpty() }
        return manager to observer
    }

    @Test
    fun builderGivesTheConfiguredValuesAndNeedsAnObserver() {
        val config = PlayAssureConfig.Builder(context).playAssureObserver(RecordingObserver())
            .lookAheadSegmentCount(7).minimumStartingIndex(2).headroom(5).build() as PlayAssureConfigImpl
        assertEquals(listOf(7, 2, 5), listOf(config.lookAheadSegmentCount, config.minimumStartingIndex, config.headroom))
        // Without a target bitrate the mode is Monitor; setting one, as below, gives Backstop.
        assertEquals(PlayAssureProcessingMode.Monitor, config.processingMode)

        val backstop = PlayAssureConfig.Builder(context).playAssureObserver(RecordingObserver()).targetBitrate(1_000_000).build()
        assertEquals(PlayAssureProcessingMode.Backstop, backstop.processingMode)

        // A config built without an observer is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { PlayAssureConfig.Builder(context).build() }
    }

    @Test
    fun unregisteredEngineGivesNoStreamingUrl() {
        val (manager, observer) = startManager("1")
        // An unregistered engine reports exactly one call and still counts as a PlayAssure
        // session, but gives no streaming URL.
        assertEquals(listOf("engine:Unregistered"), observer.calls)
        assertTrue(manager.playAssureSession)
        assertNull(manager.streamingUrl)
        manager.shutdownSync()
    }

    @Test
    fun unavailableCacheDirectoryIsReportedAndRecorded() {
        // A dangling link where the cache directory goes: it cannot be created.
        val root = File(context.getExternalFilesDir(null), "playassure")
        root.deleteRecursively()
        // A symbolic link to a path that does not exist sits where the cache root goes, so the
        // directory cannot be created; the finally block removes the link again.
        Files.createSymbolicLink(root.toPath(), Paths.get("/nonexistent/playassure"))
        try {
            val (manager, observer) = startManager("1")
            assertEquals(listOf("init:ROOT_CREATION_FAILED"), observer.calls)
            // Besides the observer call, the failure is recorded as an event with error_code
            // PARAMETER_ERROR.
            assertTrue(manager.eventRepository!!.events.any { it["error_code"] == "PARAMETER_ERROR" })
        } finally {
            root.delete()
        }
    }

    @Test
    fun registrationIsRefusedAndALaterStartIsUnlicensed() {
        val (manager, observer) = startManager("1")
        // Empty licence URL and key are rejected at once with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { manager.startupSDK("", "", "private", "user", null) }

        // A host under .invalid cannot be resolved, so registration fails and the engine ends with
        // Shutdown as its last call.
        manager.startupSDK("https://licence.invalid", "public", "private", "user", null)
        waitFor("shutdown") { "engine:Shutdown" in observer.calls }
        assertEquals("engine:Shutdown", observer.calls.last())
        assertNull(manager.streamingUrl)

        val (second, secondObserver) = startManager("1")
        waitFor("second shutdown") { "engine:Shutdown" in secondObserver.calls }
        // A manager started after the refusal reports Unlicensed and then Shutdown, again with no
        // streaming URL.
        assertEquals(listOf("engine:Unlicensed", "engine:Shutdown"), secondObserver.calls)
        assertNull(second.streamingUrl)
    }

    @Test
    fun abOverrideChoosesTheSession() {
        val (streaming, _) = startManager("0")
        assertFalse(streaming.playAssureSession)
        // With override 0 the plain source URL is played and no PlayAssure session is used.
        assertEquals(source, streaming.streamingUrl)
        streaming.shutdownSync()

        // An override that is not a number still picks PlayAssure playback, as "1" does.
        setABOverride("not a number")
        assertTrue(PlayAssureManager.usePlayAssurePlaybackforABTesting(context))
        setABOverride("1")
        assertTrue(PlayAssureManager.usePlayAssurePlaybackforABTesting(context))
    }

    @Test
    fun shutdownClosesTheWebServerOnce() {
        val origin = MockWebServer()
        // Queued responses go out in order: the master playlist first, then the single media
        // playlist.
        origin.enqueue(MockResponse().setBody("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1\"\nlow.m3u8\n"))
        origin.enqueue(MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg0.ts\n#EXT-X-ENDLIST\n"))
        origin.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        val harness = PlaybackHarness(origin.url("/v/master.m3u8").toString())
        val port = java.net.URI(harness.streamingUrl).port
        // Connecting before shutdown proves the proxy is listening on that port.
        Socket("localhost", port).close()

        harness.shutdown()
        assertEquals("engine:Shutdown", harness.observer.calls.last())
        try {
            // After shutdown a connection must fail with IOException; reaching fail means the port
            // still answers.
            Socket("localhost", port).close()
            fail("The web server still answers on $port")
        } catch (expected: IOException) {
        }
        val notified = harness.observer.calls.size
        // A second shutdown must add no observer call to the count taken above.
        runBlocking { harness.manager.shutdown() }
        waitFor("main looper") { true }
        assertEquals(notified, harness.observer.calls.size)
        origin.shutdown()
    }
}
