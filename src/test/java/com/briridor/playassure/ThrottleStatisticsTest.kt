/*
 * Tests ProxyRequestThrottle, the config's read-ahead and Backstop selection, and
 * PlayAssureBitrateStatistics' lower-limit tests, with no origin server. Each throttle test builds
 * a config with a 1, 2 and 4 Mbps ladder whose lowest rung is preferred, and pushes
 * download-bitrate samples into its statistics to set a baseline or a control-limit violation. It
 * then passes 1 MB responses through the throttle for chosen requested bitrates. slowedTo reads
 * back the rate each response was held to, and the test checks that rate together with the
 * throttle's state, the preferred stream, the throttled rungs and the observer's throttled calls.
 */
package com.briridor.playassure

import com.briridor.common.manifeststream.ManifestType
import com.briridor.playassure.internal.download.BaseDownloader
import com.briridor.playassure.internal.manifeststream.HlsVideoStreamItem
import com.briridor.playassure.internal.manifeststream.SegmentInfo
import com.briridor.playassure.internal.manifeststream.SegmentStreamItem
import com.briridor.playassure.internal.manifeststream.VideoStreamBase
import com.briridor.playassure.internal.stats.PlayAssureBitrateStatistics
import com.briridor.playassure.proxy.ClosableDownloader
import com.briridor.playassure.proxy.PlayAssureServerResponse
import com.briridor.playassure.proxy.ProxyRequestThrottle
import com.briridor.playassure.proxy.ProxyRequestThrottle.ThrottleBandwidthState.*
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okio.Buffer
import okio.BufferedSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThrottleStatisticsTest {
    private val observer = RecordingObserver()
    /**
     * The rungs are told apart by normalizedBitrate, and each one is marked as controlling
     * segments.
     */
    private val streams = listOf(1_000_000L, 2_000_000L, 4_000_000L).map { bps ->
        HlsVideoStreamItem("http://origin/$bps.m3u8", "$bps.m3u8", mapOf("bandwidth" to "$bps", "codecs" to "avc1"), "http://origin/")
            .apply { controllingVideoStreamForSegments = true }
    }

    /** Monitor, or Backstop with a [target]; three rungs, the lowest preferred. */
    private fun config(target: Long = -1L) =
        (PlayAssureConfig.Builder(context).playAssureObserver(observer).processingMode(PlayAssureProcessingMode.Monitor).targetBitrate(target).build() as PlayAssureConfigImpl).apply {
            // With the threshold at BASE, the ten baseline samples are enough to move the throttle
            // out of TooFewSamples.
            bitrateStatistics.controlLimitThreshold = BASE
            // Three player requests are needed before a bitrate change; the hit and miss tests
            // count their requests against this.
            throttlePlayerRequestsRequiredForBitrateChange = 3
            progressivePreferredVideoStreams = streams
            preferredVideoStream = streams[0]
        }

    /** BASE samples alternating around [mean] (Mbps), as the downloads would measure them. */
    private fun PlayAssureConfigImpl.baseline(mean: Double) = repeat(BASE) { bitrateStatistics.push(if (it % 2 == 0) mean - 1 else mean + 1) }

    /**
     * A fresh response with an empty buffer and a continuous length of 1,000,000 bytes; its
     * downloader does nothing on close.
     */
    private fun response() = PlayAssureServerResponse().setContinuousBody(Buffer(), 1_000_000, object : ClosableDownloader() {
        override fun closeBuffer(source: BufferedSource, readSize: Long) {}
    })

    /** The player's request of a segment at [bps]; returns the bitrate its 1 MB response is slowed to, 0 if not. */
    private fun ProxyRequestThrottle.request(bps: Long): Long {
        val response = response()
        // The throttle updates its state from the requested bitrate and, when it slows the
        // response, sets throttleBytesPerPeriod and throttlePeriodNs on it.
        throttleResponseToTargetBitrate(response, bps, 0.0)
        return slowedTo(response)
    }

    /**
     * Converts bytes per period to bits per second and rounds: 250,000 bytes every 500,000,000 ns
     * gives 250,000 × 8 / 0.5 = 4,000,000. Zero bytes per period means the response was not
     * slowed.
     */
    private fun slowedTo(response: PlayAssureServerResponse) =
        if (response.throttleBytesPerPeriod == 0L) 0L else Math.round(response.throttleBytesPerPeriod * 8 / (response.throttlePeriodNs / 1e9))

    /**
     * The normalized bitrates of the rungs that are currently marked throttled, in ladder order.
     */
    private fun throttledStreams() = streams.filter { it.currentlyThrottled }.map { it.normalizedBitrate }

    @Test
    fun aBandwidthPingThatCannotConnectIsStartedAgain() {
        // A required 5 Mbps against a baseline mean of 2 Mbps.
        val config = config().apply { requiredCacheMbps = 5.0 }
        config.baseline(2.0)
        config.updateCacheStatus() // a mean below the requirement suspends caching
        // Gives read-ahead a segment to fetch on the last requested stream.
        config.lastRequestedVideoStream = streams[0].apply { segments.add(SegmentInfo(1, "http://origin/seg1.ts", video = true)) }
        val pings = AtomicInteger()
        // Every request through this downloader is counted and then fails as if there were no
        // network.
        val downloader = BaseDownloader(httpInterceptor = Interceptor { pings.incrementAndGet(); throw IOException("no network") })
        // The condition itself calls continueReadAheadProcessing on each poll, so the test passes
        // once the interceptor has been reached twice, that is, once a request is made again after
        // the first one failed.
        waitFor("a second ping") { config.continueReadAheadProcessing(downloader); pings.get() >= 2 }
    }

    @Test
    fun hitsUpToTheThresholdEndThrottlingAfterAViolation() {
        val config = config()
        val throttle = ProxyRequestThrottle(config)
        // With no samples yet, nothing is slowed.
        assertEquals(0L, throttle.request(2_000_000))
        assertEquals(ThrottleBandwidthState_TooFewSamples, throttle.throttleBandwidthState)
        // A mean of 11 Mbps is well above the 2 Mbps being requested.
        config.baseline(11.0)
        assertEquals(0L, throttle.request(2_000_000))
        assertEquals(ThrottleBandwidthState_NormalPlayback, throttle.throttleBandwidthState)
        // The preferred stream follows the player while not throttled.
        assertEquals(streams[1], config.preferredVideoStream)

        config.bitrateStatistics.push(0.0) // a control-limit violation
        assertEquals(4_000_000L, throttle.request(2_000_000)) // slowed to the next rung up
        assertEquals(ThrottleBandwidthState_ControlLimitViolation, throttle.throttleBandwidthState)
        // The requested 2 Mbps rung is the one marked throttled, and the observer is told once.
        assertEquals(listOf(2_000_000L), throttledStreams())
        assertEquals(listOf("throttled:true"), observer.calls.filter { it.startsWith("throttled") })

        // A second request at 2 Mbps is still slowed and is counted as a hit.
        assertEquals(4_000_000L, throttle.request(2_000_000))
        assertEquals(ThrottleBandwidthState_BitrateHit, throttle.throttleBandwidthState)
        throttle.request(4_000_000)
        // After one request at 4 Mbps and another at 2 Mbps the hit threshold is reached: nothing
        // is slowed, throttling ends, no rung stays marked, and the observer is told
        // throttled:false.
        assertEquals(0L, throttle.request(2_000_000))
        assertEquals(ThrottleBandwidthState_BitrateHitThresholdReached, throttle.throttleBandwidthState)
        assertFalse(throttle.throttling)
        assertEquals(emptyList<Long>(), throttledStreams())
        assertEquals(listOf("throttled:true", "throttled:false"), observer.calls.filter { it.startsWith("throttled") })
    }

    @Test
    fun missesUpToTheThresholdStepDownOneRung() {
        val config = config()
        val throttle = ProxyRequestThrottle(config)
        config.baseline(11.0)
        // Puts the player on the top rung before the violation.
        throttle.request(4_000_000)
        config.bitrateStatistics.push(0.0)
        assertEquals(0L, throttle.request(4_000_000)) // the top rung is only monitored
        assertEquals(ThrottleBandwidthState_ControlLimitViolation, throttle.throttleBandwidthState)

        // Requesting a lower rung while the violation stands is recorded as a miss.
        throttle.request(2_000_000)
        assertEquals(ThrottleBandwidthState_BitrateMiss, throttle.throttleBandwidthState)
        throttle.request(2_000_000)
        // The third request at 2 Mbps meets the threshold of 3: responses are slowed to 4 Mbps,
        // and the 2 Mbps rung becomes preferred and is marked throttled.
        assertEquals(4_000_000L, throttle.request(2_000_000)) // now slowed to the rung above 2 Mbps
        assertEquals(ThrottleBandwidthState_BitrateMissThresholdReached, throttle.throttleBandwidthState)
        assertEquals(streams[1], config.preferredVideoStream)
        assertEquals(listOf(2_000_000L), throttledStreams())

        // Two misses, then a hit with a new violation counts as the last miss.
        throttle.request(1_000_000)
        throttle.request(1_000_000)
        config.bitrateStatistics.push(0.0)
        // Slowed to 2 Mbps, the rung above the newly preferred 1 Mbps one.
        assertEquals(2_000_000L, throttle.request(2_000_000))
        assertEquals(ThrottleBandwidthState_BitrateHitWithControlLimitViolationAndMissThresholdReached, throttle.throttleBandwidthState)
        // The preference steps down exactly one rung, from 2 Mbps to 1 Mbps.
        assertEquals(streams[0], config.preferredVideoStream)
        assertEquals(listOf(1_000_000L), throttledStreams())
        assertTrue(throttle.throttling)
    }

    @Test
    fun aMeanBelowTheRequestedBitrateThrottlesToTheRungBelowTheMean() {
        val config = config()
        val throttle = ProxyRequestThrottle(config)
        // A mean of 2.5 Mbps, below the 4 Mbps about to be requested.
        config.baseline(2.5)
        assertEquals(4_000_000L, throttle.request(4_000_000))
        assertEquals(ThrottleBandwidthState_BitrateAboveMean, throttle.throttleBandwidthState)
        // 2 Mbps is the highest rung below the 2.5 Mbps mean.
        assertEquals(streams[1], config.preferredVideoStream)
        assertEquals(listOf(2_000_000L), throttledStreams())
        assertEquals(listOf("throttled:true"), observer.calls.filter { it.startsWith("throttled") })
    }

    @Test
    fun aSegmentOfAnotherBitrateThanItsInitializationSectionIsThrottledUntilTheyMatch() {
        val config = config()
        val throttle = ProxyRequestThrottle(config)
        // An init item is the stream's media initialization section; any other item is a video
        // segment. Both are numbered 1.
        fun segment(stream: VideoStreamBase, init: Boolean) =
            SegmentStreamItem(SegmentInfo(1, "${stream.sourceUrl}/1", video = !init, mediaInitializationSection = init), ManifestType.ManifestTypeBitrate, stream, "cache")
        // Passes the item through the throttle and returns the rate it was slowed to.
        fun send(item: SegmentStreamItem) = response().also { throttle.throttleResponseToSegmentStreamItemBitrate(it, item, 0.0) }.let(::slowedTo)

        // The initialization section comes from the 1 Mbps rung, so the 1 Mbps segment after it
        // matches.
        assertEquals(0L, send(segment(streams[0], init = true)))
        assertEquals(0L, send(segment(streams[0], init = false)))
        // A 2 Mbps segment after a 1 Mbps initialization section is slowed to 2 Mbps.
        assertEquals(2_000_000L, send(segment(streams[1], init = false)))
        assertEquals(ThrottleBandwidthState_MediaInitializationSectionMismatch, throttle.throttleBandwidthState)
        assertEquals(listOf(2_000_000L), throttledStreams())
        assertEquals(listOf("throttled:true"), observer.calls.filter { it.startsWith("throttled") })

        // Once the 2 Mbps initialization section passes, section and segments match again,
        // throttling ends and the observer is told throttled:false.
        assertEquals(0L, send(segment(streams[1], init = true)))
        assertEquals(ThrottleBandwidthState_NormalPlayback, throttle.throttleBandwidthState)
        assertEquals(emptyList<Long>(), throttledStreams())
        assertEquals(listOf("throttled:true", "throttled:false"), observer.calls.filter { it.startsWith("throttled") })
    }

    @Test
    fun backstopPrefersTheStreamClosestToTheTargetAndSlowsResponsesFromTheStart() {
        // The config is built in Monitor mode with a 2.1 Mbps target; the mode reads Backstop only
        // after the streams are registered and the sub-manifests are searched.
        val config = config(target = 2_100_000)
        streams.forEach { config.registerVideoStream(it) }
        runBlocking { config.findAdditionalSubManifestsToParse() }
        assertEquals(PlayAssureProcessingMode.Backstop, config.processingMode)
        // The 2 Mbps rung is 0.1 Mbps from the target, against 1.1 and 1.9 Mbps for the others.
        assertEquals(streams[1], config.preferredVideoStream)

        val throttle = ProxyRequestThrottle(config)
        // No baseline samples were pushed, yet a 4 Mbps request is slowed straight away.
        assertEquals(4_000_000L, throttle.request(4_000_000))
        assertEquals(listOf(2_000_000L), throttledStreams())

        // A target at the top bitrate leaves nothing to slow: Basic processing.
        val top = config(target = 4_000_000)
        streams.forEach { top.registerVideoStream(it) }
        runBlocking { top.findAdditionalSubManifestsToParse() }
        assertEquals(PlayAssureProcessingMode.Basic, top.processingMode)
        assertNull(top.preferredVideoStream)
    }

    @Test
    fun theThreeLowerLimitTestsFailOnLowSamplesOnly() {
        // Built on its own with a window of BASE samples, without a config.
        val stats = PlayAssureBitrateStatistics(BASE, false)
        // A baseline alternating 10 and 12, with a mean of 11.
        repeat(BASE) { stats.push(if (it % 2 == 0) 10.0 else 12.0) }
        fun failures() = listOf(stats.test1Failures(false), stats.test2Failures(false), stats.test3Failures(false))
        // For each pushed value, returns the numbers (1 to 3) of the tests whose failure count
        // rose with that push, by comparing the counters before and after it.
        fun push(values: List<Double>) = values.map { value ->
            val before = failures()
            stats.push(value)
            failures().withIndex().filter { (i, n) -> n > before[i] }.map { it.index + 1 }
        }
        val steady = listOf(11.0, 12.0, 11.0, 12.0, 11.0)
        // Test 3: four of the last five below one sigma (the next sample still sees four).
        assertEquals(listOf(listOf(), listOf(), listOf(), listOf(3), listOf(3)) + List(5) { listOf() },
            push(List(4) { 8.5 } + steady + listOf(11.0)))
        // Test 2: two of the last three below two sigma.
        assertEquals(listOf(listOf(), listOf(2), listOf(2)) + List(4) { listOf() }, push(listOf(6.5, 6.5) + steady))
        assertTrue(stats.controlLimitViolation(false))
        // After the snapshot, controlLimitViolation(true) counts only failures since then, so it
        // is false until a new one occurs.
        stats.startSnapshot()
        assertFalse(stats.controlLimitViolation(true))
        // Test 1: below three sigma; values above the mean never fail.
        assertEquals(listOf(listOf(1), listOf()), push(listOf(0.0, 100.0)))
        // Since the snapshot only the 0.0 sample has failed: test 1 once, tests 2 and 3 never.
        assertEquals(listOf(1L, 0L, 0L), listOf(stats.test1Failures(true), stats.test2Failures(true), stats.test3Failures(true)))
        // Over the whole run: test 1 once, test 2 twice, test 3 twice.
        assertEquals(listOf(1L, 2L, 2L), failures())
        // The out-of-control count is their sum: 1 + 2 + 2 = 5.
        assertEquals(5, stats.playAssurePlaybackStatistics()["play_pam_download_bitrate_out_of_control"])
    }

    companion object {
        /**
         * Used both as the number of baseline samples and as the statistics' control-limit
         * threshold and window.
         */
        const val BASE = 10
    }
}
