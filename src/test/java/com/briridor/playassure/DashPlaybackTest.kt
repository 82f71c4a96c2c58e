/*
 * Robolectric tests that play DASH manifests through the proxy against a local MockWebServer
 * origin. setUp installs a dispatcher that serves the manifests registered by play, full or ranged
 * bytes for .m4s and .mp4 paths, and 404 for anything else, logging every path it is asked for.
 * Each test builds an MPD string, starts a PlaybackHarness on it, reads the rewritten manifest
 * from the streaming URL, pulls attributes out of it with regular expressions, expands the
 * templates as a player would and checks that the proxy hands back exactly the origin's bytes.
 * tearDown shuts down the harness and the origin after every test.
 */
package com.briridor.playassure

import com.briridor.playassure.internal.manifeststream.VideoStreamBase
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashPlaybackTest {
    private val origin = MockWebServer()
    /**
     * A CopyOnWriteArrayList because MockWebServer adds paths from its own threads while the test
     * thread reads them inside waitFor.
     */
    private val requested = CopyOnWriteArrayList<String>()
    /**
     * Manifest bodies by bare path; play fills this before the harness starts, so the first
     * manifest request already finds its body.
     */
    private val manifests = mutableMapOf<String, String>()
    /**
     * Kept so tearDown can shut the harness down; it stays null when a test never calls play.
     */
    private var harness: PlaybackHarness? = null
    /**
     * A dollar sign, spliced in as ${d} so DASH identifiers such as $RepresentationID$ can be
     * written inside raw strings without starting a string template.
     */
    private val d = "$"

    /** The origin's bytes for a segment path: distinct for every path. */
    private fun bytesOf(path: String) = ByteArray(3000 + path.length) { (path.hashCode() * 31 + it * 7).toByte() }

    @Before
    fun setUp() {
        origin.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The query is dropped, so manifest lookups, file extensions and the requested log
                // all work on the bare path.
                val path = request.path!!.substringBefore('?')
                requested.add(path)
                // Manifest paths are answered first, before the extension check turns everything
                // else that is not media into 404.
                manifests[path]?.let { return MockResponse().setBody(it) }
                if (!path.endsWith(".m4s") && !path.endsWith(".mp4")) return MockResponse().setResponseCode(404)
                request.getHeader("Range")?.let { range ->
                    val (first, last) = range.removePrefix("bytes=").split('-').map { it.toInt() }
                    // A Range header "bytes=first-last" is inclusive, so copyOfRange ends at last
                    // + 1: "bytes=1000-1999" returns 1000 bytes with status 206.
                    return MockResponse().setResponseCode(206).setBody(Buffer().write(bytesOf(path).copyOfRange(first, last + 1)))
                }
                // Without a Range header the whole content of the path is sent with status 200.
                return MockResponse().setBody(Buffer().write(bytesOf(path)))
            }
        }
        // Port 0 picks any free port, and starting comes after the dispatcher is set so the first
        // request already goes through it.
        origin.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun tearDown() {
        // The harness is stopped before the origin it may still be reading from.
        harness?.shutdown()
        origin.shutdown()
    }

    /**
     * Builds a static MPD with a single period holding the given AdaptationSets; the duration is
     * an ISO 8601 value such as PT20S, which fixes how many segments a template yields.
     */
    private fun mpd(duration: String, vararg adaptationSets: String) = """<?xml version="1.0" encoding="UTF-8"?>
<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="$duration" minBufferTime="PT2S">
  <Period id="p0">
    ${adaptationSets.joinToString("\n    ")}
  </Period>
</MPD>
"""

    /**
     * The manifest is registered before the harness is created, since the harness is started on
     * the origin URL of that same path; configure passes extra builder settings.
     */
    private fun play(path: String, manifest: String, configure: PlayAssureConfig.Builder.() -> Unit = {}): PlaybackHarness {
        manifests[path] = manifest
        return PlaybackHarness(origin.url(path).toString(), configure).also { harness = it }
    }

    /**
     * Returns the values of one attribute over every tag of that name, in document order, with
     * &amp; unescaped so proxy URLs carrying several parameters can be requested. The whitespace
     * before the name and the =" right after it keep, for example, media from matching mediaRange,
     * and [^>]*? keeps the match inside one tag.
     */
    private fun attrs(mpd: String, tag: String, name: String) =
        Regex("<$tag\\b[^>]*?\\s$name=\"([^\"]*)\"").findAll(mpd).map { it.groupValues[1].replace("&amp;", "&") }.toList()

    /**
     * Only the plain forms of the three identifiers are replaced; a formatted one such as
     * $Number%03d$ would be left as it is.
     */
    private fun expand(template: String, id: String, number: Long = 0, time: Long = 0) =
        template.replace("\$RepresentationID\$", id).replace("\$Number\$", "$number").replace("\$Time\$", "$time")

    /** Fetches [url] as the player and checks it carries exactly the origin's bytes for [originPath]. */
    private fun PlaybackHarness.assertServes(url: String, originPath: String) {
        // Every proxied URL carries sa=1, so a URL that still points straight at the origin fails
        // here before any bytes are compared.
        assertTrue("proxy url $url", url.contains("sa=1"))
        assertArrayEquals("bytes of $originPath via $url", bytesOf(originPath), getBytes(url))
    }

    /** Whether the origin's bytes for [path] are in a file under the cache directory. */
    private fun PlaybackHarness.cached(path: String) = cachedFiles().any { it.readBytes().contentEquals(bytesOf(path)) }

    /**
     * Segment counts of the manager's parsed video streams, in stream order; audio streams are not
     * in this list.
     */
    private fun PlaybackHarness.segmentCounts() =
        manager.internalConfig.videoStreams.map { (it as VideoStreamBase).segments.size }

    @Test
    fun playsDashTemplateThroughTheProxyCachesAndReadsAhead() {
        val video = """<AdaptationSet mimeType="video/mp4">
      <SegmentTemplate media="v/${d}RepresentationID${d}/${d}Number${d}.m4s" initialization="v/${d}RepresentationID${d}/init.mp4" duration="4000" timescale="1000"/>
      <Representation id="lo" bandwidth="500000" codecs="avc1.4d401f" width="640" height="360"/>
      <Representation id="hi" bandwidth="1000000" codecs="avc1.4d401f" width="1280" height="720"/>
    </AdaptationSet>"""
        val audio = """<AdaptationSet mimeType="audio/mp4" lang="en">
      <Representation id="en" bandwidth="128000" codecs="mp4a.40.2">
        <BaseURL>audio/</BaseURL>
        <SegmentTemplate media="${d}RepresentationID${d}-${d}Number${d}.m4s" initialization="${d}RepresentationID${d}-init.mp4" duration="4000" timescale="1000"/>
      </Representation>
    </AdaptationSet>"""
        // minimumStartingIndex(1) is set through the builder passed to play.
        val h = play("/dash/main.mpd", mpd("PT20S", video, audio)) { minimumStartingIndex(1) }
        val served = h.getText(h.streamingUrl)
        val ids = attrs(served, "Representation", "id")
        val media = attrs(served, "SegmentTemplate", "media")
        val init = attrs(served, "SegmentTemplate", "initialization")
        // Three representations come back (lo, hi and en), none under its original id, so the
        // tests address them only by the ids the proxy wrote.
        assertEquals(3, ids.size)
        assertFalse(ids.any { it in listOf("lo", "hi", "en") })
        // With BaseURL removed, the served templates must be complete proxy URLs on their own.
        assertFalse(served.contains("BaseURL"))
        // The video media template points at the proxy with the representation id in sid and the
        // segment number in idx; the initialization template uses misid instead.
        assertTrue(media[0], media[0].contains("sid=${d}RepresentationID${d}") && media[0].contains("idx=${d}Number${d}"))
        assertTrue(init[0], init[0].contains("misid=${d}RepresentationID${d}"))

        // the player starts on the lower video stream and the audio stream
        h.assertServes(expand(init[0], ids[0]), "/dash/v/lo/init.mp4")
        // ids follow document order: ids[0] is lo, ids[1] is hi and ids[2] is en. The audio paths
        // show the representation's BaseURL "audio/" resolved against the manifest's directory
        // "/dash/".
        h.assertServes(expand(media[0], ids[0], 1), "/dash/v/lo/1.m4s")
        h.assertServes(expand(init[1], ids[2]), "/dash/audio/en-init.mp4")
        h.assertServes(expand(media[1], ids[2], 1), "/dash/audio/en-1.m4s")
        // Switching to the higher video stream from segment 2 on is served like the first stream.
        h.assertServes(expand(media[0], ids[1], 2), "/dash/v/hi/2.m4s")
        // PT20S over 4000/1000 = 4 s segments gives 5 segments for each of the two video streams.
        assertEquals(listOf(5, 5), h.segmentCounts())

        // what the player got is on disk, and a later video segment it never asked for is read ahead
        waitFor("player's segments cached") { h.cached("/dash/v/lo/1.m4s") && h.cached("/dash/audio/en-1.m4s") }
        // Read-ahead is proved by the origin having been asked for video segment 3, 4 or 5,
        // numbers the test never requested, and that segment's bytes being cached.
        waitFor("read-ahead cached") { requested.any { it.matches(Regex("/dash/v/(lo|hi)/[345].m4s")) && h.cached(it) } }
    }

    @Test
    fun timelineRepeatsAndSegmentCountsFollowTheManifest() {
        val video = """<AdaptationSet mimeType="video/mp4">
      <SegmentTemplate media="t${d}Time${d}.m4s" initialization="init.mp4" timescale="90000">
        <SegmentTimeline><S t="0" d="360000" r="2"/><S d="180000" r="-1"/></SegmentTimeline>
      </SegmentTemplate>
      <!-- each Representation's BaseURL applies to the AdaptationSet's template -->
      <Representation id="lo" bandwidth="500000"><BaseURL>vlo/</BaseURL></Representation>
      <Representation id="hi" bandwidth="900000"><BaseURL>vhi/</BaseURL></Representation>
    </AdaptationSet>"""
        val audio = """<AdaptationSet mimeType="audio/mp4">
      <SegmentTemplate media="a/${d}RepresentationID${d}-${d}Number%03d${d}.m4s" initialization="a/${d}RepresentationID${d}.mp4" duration="192000" timescale="48000" startNumber="0"/>
      <Representation id="en" bandwidth="64000"/>
    </AdaptationSet>"""
        val h = play("/tl/main.mpd", mpd("PT18S", video, audio))
        val served = h.getText(h.streamingUrl)
        val ids = attrs(served, "Representation", "id")
        val media = attrs(served, "SegmentTemplate", "media")
        val init = attrs(served, "SegmentTemplate", "initialization")
        // A timeline template is served with the start time in ts in place of a number.
        assertTrue(media[0], media[0].contains("ts=${d}Time${d}"))

        // 4 s three times from r="2", then 2 s each up to the period's end at 18 s: 3 s on average
        assertEquals(listOf(6, 6), h.segmentCounts())
        // With a timescale of 90000 the entries start at 0, 4, 8 s from r="2", then r="-1" repeats
        // 2 s at 12, 14 and 16 s up to 18 s: 6 segments in 18 s.
        assertEquals(listOf(3, 3), h.manager.internalConfig.videoStreams.map { (it as VideoStreamBase).segmentDuration })
        h.assertServes(expand(init[0], ids[0]), "/tl/vlo/init.mp4")
        // 720000 / 90000 = 8 s, the start of the third segment; the lower stream's own BaseURL
        // "vlo/" is applied to the shared template.
        h.assertServes(expand(media[0], ids[0], time = 720000), "/tl/vlo/t720000.m4s")
        // 1440000 / 90000 = 16 s, the start of the last segment, under the higher stream's "vhi/".
        h.assertServes(expand(media[0], ids[1], time = 1440000), "/tl/vhi/t1440000.m4s")
        // 18 s of 4 s audio segments (192000 / 48000) round up to 5, numbered from startNumber
        h.assertServes(expand(init[1], ids[2]), "/tl/a/en.mp4")
        // The proxy numbers from 1, so its number 5 is the fifth segment, origin number 4 counted
        // from startNumber 0 and padded by %03d to 004.
        h.assertServes(expand(media[1], ids[2], 5), "/tl/a/en-004.m4s")
        // Number 6 is past the 5 segments, and the proxy answers 404 rather than asking the
        // origin.
        assertEquals(404, h.get(expand(media[1], ids[2], 6)).use { it.code })
    }

    @Test
    fun segmentListResolvesAgainstTheBaseUrlChain() {
        val video = """<AdaptationSet mimeType="video/mp4">
      <Representation id="lo" bandwidth="500000">
        <BaseURL>lo/</BaseURL>
        <SegmentList duration="4" timescale="1">
          <Initialization sourceURL="init.mp4"/>
          <SegmentURL media="1.m4s"/><SegmentURL media="2.m4s"/><SegmentURL media="3.m4s"/>
        </SegmentList>
      </Representation>
    </AdaptationSet>"""
        // An MPD-level BaseURL "list/" is inserted before the Period, so URLs resolve through
        // /sl/, list/, lo/ and then the segment name.
        val manifest = mpd("PT12S", video).replace("<Period", "<BaseURL>list/</BaseURL>\n  <Period")
        val h = play("/sl/main.mpd", manifest)
        val served = h.getText(h.streamingUrl)
        val segments = attrs(served, "SegmentURL", "media")
        assertEquals(3, segments.size)
        // The Initialization sourceURL is rewritten into a single proxy URL that serves
        // /sl/list/lo/init.mp4.
        h.assertServes(attrs(served, "Initialization", "sourceURL").single(), "/sl/list/lo/init.mp4")
        h.assertServes(segments[2], "/sl/list/lo/3.m4s")
        waitFor("segment cached") { h.cached("/sl/list/lo/3.m4s") }
    }

    @Test
    fun segmentListByteRangesAreFetchedAsRanges() {
        val video = """<AdaptationSet mimeType="video/mp4">
      <Representation id="lo" bandwidth="500000">
        <BaseURL>video.mp4</BaseURL>
        <SegmentList duration="4" timescale="1">
          <SegmentURL mediaRange="0-999"/><SegmentURL mediaRange="1000-1999"/><SegmentURL mediaRange="2000-2999"/>
        </SegmentList>
      </Representation>
    </AdaptationSet>"""
        val h = play("/br/main.mpd", mpd("PT12S", video))
        val served = h.getText(h.streamingUrl)
        val segments = attrs(served, "SegmentURL", "media")
        assertEquals(3, segments.size)
        // The served SegmentURLs keep only media, pointing at the proxy; neither mediaRange nor
        // sourceURL is left for the player.
        assertEquals(listOf<String>(), attrs(served, "SegmentURL", "mediaRange") + attrs(served, "SegmentURL", "sourceURL"))
        // The second segment is bytes 1000 to 1999 of video.mp4, fetched from the origin as a
        // Range request and answered through the 206 branch.
        assertArrayEquals(bytesOf("/br/video.mp4").copyOfRange(1000, 2000), h.getBytes(segments[1]))
    }

    @Test
    fun periodsKeepTheirOwnBaseUrlAndSegmentInformation() {
        // the presentation's length is not given, so only the first period's length is known
        val manifest = """<?xml version="1.0" encoding="UTF-8"?>
<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" minBufferTime="PT2S">
  <Period id="p1" duration="PT8S">
    <BaseURL>one/</BaseURL>
    <SegmentTemplate media="${d}RepresentationID${d}-${d}Number${d}.m4s" duration="4" timescale="1"/>
    <AdaptationSet mimeType="video/mp4"><Representation id="a" bandwidth="500000"><BaseURL>a/</BaseURL></Representation></AdaptationSet>
  </Period>
  <Period id="p2">
    <BaseURL>two/</BaseURL>
    <AdaptationSet mimeType="video/mp4">
      <SegmentTemplate media="${d}RepresentationID${d}/t${d}Time${d}.m4s" timescale="1000">
        <SegmentTimeline><S t="0" d="4000" r="1"/></SegmentTimeline>
      </SegmentTemplate>
      <Representation id="b" bandwidth="900000"/>
    </AdaptationSet>
  </Period>
</MPD>
"""
        val h = play("/mp/main.mpd", manifest)
        val served = h.getText(h.streamingUrl)
        val ids = attrs(served, "Representation", "id")
        val media = attrs(served, "SegmentTemplate", "media")
        // The first period's template lies at Period level, and the period's "one/" and the
        // representation's "a/" are chained: number 2 is /mp/one/a/a-2.m4s.
        h.assertServes(expand(media[0], ids[0], 2), "/mp/one/a/a-2.m4s")
        // Time 4000 is the second entry of r="1" at timescale 1000, under the second period's
        // "two/" and this representation's id b.
        h.assertServes(expand(media[1], ids[1], time = 4000), "/mp/two/b/t4000.m4s")
        // the second period's unknown length gives no segment duration, rather than one made up from it
        assertEquals(listOf(4, 0), h.manager.internalConfig.videoStreams.map { (it as VideoStreamBase).segmentDuration })
    }

    @Test
    fun segmentBaseVideoIsRefused() {
        val video = """<AdaptationSet mimeType="video/mp4">
      <Representation id="lo" bandwidth="500000">
        <BaseURL>video.mp4</BaseURL>
        <SegmentBase indexRange="100-200"><Initialization range="0-99"/></SegmentBase>
      </Representation>
    </AdaptationSet>"""
        val h = play("/sb/main.mpd", mpd("PT12S", video))
        // A refused manifest shows up as an observer call rather than a thrown error, so the test
        // waits for it.
        waitFor("refusal") { h.observer.calls.any { it.startsWith("parseFail") } }
        assertTrue(h.observer.calls.toString(), h.observer.calls.contains("parseFail:SegmentBase manifests are not supported"))
    }
}
