/*
 * Robolectric tests for the shared helpers: HLS tag lines parsed into maps and rebuilt unchanged,
 * URL path helpers, DASH URL templates and segment templates expanded into segment URLs, and the
 * default settings, registry values and registration status codes. The segment template test goes
 * through a small subclass that records each callback, so the order and content of the produced
 * URLs can be compared as lists. The tests share no state; only the last one uses the Android
 * context, through Robolectric's application.
 */
package com.briridor.common

import android.content.Context
import com.briridor.common.data.ServerSettings
import com.briridor.common.internal.dashparser.DashRepresentationBase
import com.briridor.common.internal.dashparser.SegmentTemplate
import com.briridor.common.internal.dashparser.SegmentTimelineElement
import com.briridor.common.internal.dashparser.UrlTemplate
import com.briridor.common.internal.hlsparser.M3u8ParserUtils
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.repository.interfaces.ISettingsRepository
import java.net.MalformedURLException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommonTest {

    @Test
    fun hlsTagLinesSurviveParseAndBuild() {
        // The NAME value holds a comma inside quotes, so parsing must not split attributes at that
        // comma, and the last assertion needs the rebuilt line to match byte for byte, attribute
        // order and quoting included.
        val media = "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aac\",NAME=\"English, main\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"audio/en.m3u8\""
        val mediaMap = M3u8ParserUtils.parseMediaInfLine(media)
        // The media map is keyed by lower-case attribute names ("name", "uri"), while the key map
        // below is read with "URI" as written in the tag.
        assertEquals("English, main", mediaMap["name"])
        assertEquals("audio/en.m3u8", mediaMap["uri"])
        assertEquals(media, M3u8ParserUtils.buildMediaInfLine(mediaMap))

        // CODECS also holds a quoted comma, and the rebuild has to give back FRAME-RATE as 29.970
        // with its trailing zero and CLOSED-CAPTIONS as the unquoted NONE.
        val inf = "#EXT-X-STREAM-INF:BANDWIDTH=1280000,AVERAGE-BANDWIDTH=1000000," +
            "CODECS=\"avc1.4d401f,mp4a.40.2\",RESOLUTION=1280x720,FRAME-RATE=29.970,AUDIO=\"aac\",CLOSED-CAPTIONS=NONE"
        val infMap = M3u8ParserUtils.parseStreamInfLine(inf)
        assertEquals("avc1.4d401f,mp4a.40.2", infMap["codecs"])
        assertEquals("1280x720", infMap["resolution"])
        assertEquals(inf, M3u8ParserUtils.buildStreamInfLine(infMap))

        val key = "#EXT-X-KEY:METHOD=AES-128,URI=\"https://keys.example/k?id=1\",IV=0x0123456789ABCDEF0123456789ABCDEF"
        val keyMap = M3u8ParserUtils.parseExtKeyLine(key)
        assertEquals("https://keys.example/k?id=1", keyMap["URI"])
        assertEquals(key, M3u8ParserUtils.buildExtKeyLine(keyMap))
        // The map is mutable: changing URI and rebuilding replaces only that value, still quoted,
        // and leaves METHOD and IV where they were.
        keyMap["URI"] = "k?id=1&sa=1"
        assertEquals(key.replace("https://keys.example/k?id=1", "k?id=1&sa=1"), M3u8ParserUtils.buildExtKeyLine(keyMap))

        val map = "#EXT-X-MAP:URI=\"init.mp4\",BYTERANGE=\"720@0\""
        val mapMap = M3u8ParserUtils.parseExtXMapLine(map)
        assertEquals("init.mp4", mapMap["uri"])
        assertEquals(map, M3u8ParserUtils.buildExtXMapLine(mapMap))

        // The pair comes back as (offset, length), the reverse of the tag's length@offset text:
        // "1000@2000" gives offset 2000 and length 1000.
        val (offset, length) = M3u8ParserUtils.parseByteRangeLine("#EXT-X-BYTERANGE:1000@2000")
        assertEquals("#EXT-X-BYTERANGE:1000@2000", "#EXT-X-BYTERANGE:$length@$offset")
        // Without an @offset part the offset is -1, so "500" gives (-1, 500).
        assertEquals(Pair(-1, 500), M3u8ParserUtils.parseByteRangeLine("#EXT-X-BYTERANGE:500"))
    }

    @Test
    fun urlPathHelpers() {
        // The last path segment and the query are dropped, while scheme, host, port and the
        // trailing slash stay; a URL with no path at all gets "/" added, as the next line shows.
        assertEquals("http://h.example:8080/a/b/", ParserUtils.removeLastPathComponent("http://h.example:8080/a/b/master.m3u8?t=1"))
        assertEquals("https://h.example/", ParserUtils.removeLastPathComponent("https://h.example"))
        // The last component keeps its query, works on a relative path too, and is empty when the
        // path ends in a slash.
        assertEquals("seg.ts?x=1", ParserUtils.lastPathComponent("http://h.example/a/seg.ts?x=1"))
        assertEquals("seg.ts", ParserUtils.lastPathComponent("dir/seg.ts"))
        assertEquals("", ParserUtils.lastPathComponent("http://h.example/a/"))
        val base = "http://h.example/a/b/"
        // Resolution follows relative URL rules: a plain name is appended to the base, "../"
        // climbs one directory (b to a), a leading "/" starts at the host root, and an absolute
        // URL is returned unchanged.
        assertEquals("http://h.example/a/b/seg.ts", ParserUtils.uriFromBaseAndPath(base, "seg.ts"))
        assertEquals("http://h.example/a/c/seg.ts", ParserUtils.uriFromBaseAndPath(base, "../c/seg.ts"))
        assertEquals("http://h.example/root.ts", ParserUtils.uriFromBaseAndPath(base, "/root.ts"))
        assertEquals("http://o.example/x.ts", ParserUtils.uriFromBaseAndPath(base, "http://o.example/x.ts"))
        assertEquals("http://h.example/seg.ts", ParserUtils.uriFromBaseAndPath("http://h.example", "seg.ts"))
        // Text that is not a URL makes the helper throw MalformedURLException; runCatching
        // captures it so its type can be checked.
        assertTrue(runCatching { ParserUtils.removeLastPathComponent("not a url") }.exceptionOrNull() is MalformedURLException)
    }

    private class Collected(timeline: List<SegmentTimelineElement>?, startNumber: Long, duration: Long, timescale: Long) :
        SegmentTemplate(ManifestType.ManifestTypeBitrate, "http://h.example/v/", UrlTemplate.compile("\$RepresentationID\$/s-\$Number\$-\$Time\$.m4s"),
            UrlTemplate.compile("\$RepresentationID\$/init.mp4"), timeline, startNumber, duration, timescale) {
        /**
         * Initialization segment URLs, in the order the template reported them.
         */
        val init = mutableListOf<String>()
        /**
         * Media segments as (index, URL) pairs in call order, so both the index sequence and the
         * URLs can be checked.
         */
        val segments = mutableListOf<Pair<Int, String>>()
        override fun addMediaInitializationSegment(index: Int, segmentUrl: String, encryption: Boolean, video: Boolean, mediaInitializationSection: Boolean) {
            init.add(segmentUrl)
        }
        override fun addSegment(index: Int, segmentUrl: String, encryption: Boolean, video: Boolean) {
            // Every segment from this template must be reported as video; any other call fails the
            // test from inside populateSegments.
            assertTrue(video)
            segments.add(index to segmentUrl)
        }
    }

    @Test
    fun urlAndSegmentTemplates() {
        // Arguments to buildUri are representation id, number, bandwidth and time: $Number%05d$
        // pads 7 to 00007 and $$ becomes a single $.
        val template = UrlTemplate.compile("a_\$RepresentationID\$_\$Number%05d\$_\$Bandwidth\$_\$Time\$_\$\$.m4s")
        assertEquals("a_v1_00007_800000_9000_\$.m4s", template.buildUri("v1", 7, 800000, 9000))
        // The template with both $Number$ and $Time$ reports both; the init template has neither
        // identifier, so containsNumber is false for it.
        assertTrue(template.containsNumber() && template.containsTimeline())
        assertFalse(UrlTemplate.compile("init_\$RepresentationID\$.mp4").containsNumber())

        // The "id" attribute "720p" is what $RepresentationID$ expands to in every URL below.
        val representation = DashRepresentationBase("uuid", ManifestType.ManifestTypeBitrate, mapOf("id" to "720p"))
        // 10 s period of 4 s segments (timescale 1000): 3 segments, numbers from startNumber
        val byDuration = Collected(null, 5, 4000, 1000).apply { populateSegments(representation, 10_000) }
        // The initialization URL is built once from the init template and the representation id.
        assertEquals(listOf("http://h.example/v/720p/init.mp4"), byDuration.init)
        // Indexes count from 1 whatever the startNumber, while $Number$ starts at 5, and $Time$
        // grows by the duration: 0, 4000, 8000. A 10000 long period over 4000 long segments is
        // 2.5, rounded up to 3 segments.
        assertEquals(listOf(1 to "http://h.example/v/720p/s-5-0.m4s", 2 to "http://h.example/v/720p/s-6-4000.m4s",
            3 to "http://h.example/v/720p/s-7-8000.m4s"), byDuration.segments)

        // <S t="100" d="2" r="2"/><S d="1"/> expanded: one segment per entry, whatever the duration
        val timeline = listOf(100L, 102L, 104L).map { SegmentTimelineElement(it, 2) } + SegmentTimelineElement(106, 1)
        // With a timeline the duration of 2 and the long period of 100000 add nothing: the four
        // timeline entries give exactly four segments.
        val byTimeline = Collected(timeline, 1, 2, 1).apply { populateSegments(representation, 100_000) }
        assertEquals(listOf(1, 2, 3, 4), byTimeline.segments.map { it.first })
        // The last entry gets Number 1 + 3 = 4 and takes its Time, 106, from the timeline entry
        // itself.
        assertEquals("http://h.example/v/720p/s-4-106.m4s", byTimeline.segments.last().second)
    }

    @Test
    fun settingsAndRegistration() {
        val context: Context = RuntimeEnvironment.getApplication()
        val settings = ISettingsRepository.getInstance(context)
        // A fresh repository starts with settings equal to a default ServerSettings.
        assertEquals(ServerSettings(), settings.serverSettings)
        with(settings.serverSettings) {
            assertEquals(1, getPlayAssureProcessingMode())
            assertEquals(Int.MAX_VALUE, getLookAheadMaxSegmentCount())
            assertEquals(1.0, aBPlaybackPercentage, 0.0)
        }
        // The registry value is absent until something writes it.
        assertNull(settings.getRegistryValue("a_b_playback_percentage_override"))
        // Writing straight into the "briridor_registry" SharedPreferences with commit, which is
        // synchronous, lets the next repository lookup see the value at once.
        context.getSharedPreferences("briridor_registry", Context.MODE_PRIVATE).edit()
            .putString("a_b_playback_percentage_override", "0.25").commit()
        // The registry gives the raw stored string "0.25", not a parsed number.
        assertEquals("0.25", ISettingsRepository.getInstance(context).getRegistryValue("a_b_playback_percentage_override"))

        CommonFunctions.initializeBriridorCommonComponents(context)
        // After initialization alone the status check answers 0.
        assertEquals(0, CommonFunctions.checkBriridorCommonComponentsAuthenticationStatus(context))
        // Registration returns 2, and the status check then reports the same 2.
        assertEquals(2, CommonFunctions.registerBriridorCommonComponents(context, "public", "private", "user", null))
        assertEquals(2, CommonFunctions.checkBriridorCommonComponentsAuthenticationStatus(context))
    }
}
