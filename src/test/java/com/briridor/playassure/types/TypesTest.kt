package com.briridor.playassure.types

import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.playassure.internal.dashparser.DashParser
import com.briridor.playassure.internal.manifeststream.ParentStreamItem
import com.briridor.playassure.internal.manifeststream.SegmentBaseStreamItem
import com.briridor.playassure.internal.manifeststream.SegmentInfo
import com.briridor.playassure.internal.manifeststream.SegmentStreamItem
import com.briridor.playassure.internal.manifeststream.StreamItem
import com.briridor.playassure.internal.utility.PlayAssureDiskUtils
import com.briridor.playassure.proxy.MirroredSource
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okio.Buffer
import okio.buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TypesTest {
    private lateinit var root: File

    @Before
    fun setUp() {
        root = Files.createTempDirectory("types").toFile()
        PlayAssureDiskUtils.playAssureRootDirectory = root.absolutePath
    }

    @After
    fun tearDown() {
        PlayAssureDiskUtils.playAssureRootDirectory = null
        root.deleteRecursively()
    }

    private fun content(size: Int) = ByteArray(size) { (it % 251).toByte() }

    @Test
    fun mirrorReplaysWhatThePlayerRead() {
        val bytes = content(50_000)

        // a player that reads everything, buffered as the stream item hands it out
        val full = MirroredSource(Buffer().write(bytes))
        val sent = full.original().buffer().readByteArray()
        full.original().close()
        assertTrue(bytes.contentEquals(sent))
        // every mirror replays from the start
        repeat(2) { assertTrue(bytes.contentEquals(full.mirror().buffer().readByteArray())) }

        // a player that stops early: only what it was given is replayed
        val early = MirroredSource(Buffer().write(bytes))
        val given = Buffer()
        early.original().read(given, 1_000)
        early.original().read(given, 234)
        early.original().close()
        val read = given.readByteArray()
        assertTrue(bytes.copyOf(1_234).contentEquals(read))
        assertTrue(read.contentEquals(early.mirror().buffer().readByteArray()))
    }

    @Test
    fun segmentItemsForOneSegmentShareOneFile() = runBlocking {
        val parent = ParentStreamItem("http://origin/a/audio.m3u8", StreamItemType.SubManifest,
            ManifestType.ManifestTypeAudio, basePathUrl = "http://origin/a/")
        val info = SegmentInfo(3, "http://origin/a/seg3.aac")
        val first = SegmentStreamItem(info, ManifestType.ManifestTypeAudio, parent, "cache1")
        assertFalse(first.cachedLocally)
        assertEquals(5L, first.processAndSave(Buffer().writeUtf8("12345"), 5L))

        // a new item for the same segment finds the file; another index or kind does not
        val second = SegmentStreamItem(info, ManifestType.ManifestTypeAudio, parent, "cache1")
        assertEquals(first.localFilePath, second.localFilePath)
        assertTrue(second.cachedLocally)
        assertFalse(SegmentStreamItem(SegmentInfo(4, info.segmentUrl), ManifestType.ManifestTypeAudio, parent, "cache1").cachedLocally)
        assertFalse(SegmentStreamItem(SegmentInfo(3, info.segmentUrl, mediaInitializationSection = true),
            ManifestType.ManifestTypeAudio, parent, "cache1").cachedLocally)

        assertEquals(5L, second.removeCacheContents())
        assertFalse(first.cachedLocally)
        assertEquals(0L, first.removeCacheContents())
    }

    @Test
    fun segmentTemplateExpandsAgainstBaseUrl() = runBlocking {
        val mpd = """<?xml version="1.0" encoding="UTF-8"?>
            <MPD mediaPresentationDuration="PT10S" type="static">
              <Period duration="PT10S">
                <AdaptationSet mimeType="video/mp4">
                  <Representation id="v1" bandwidth="800000" width="640" height="360" codecs="avc1">
                    <BaseURL>video/</BaseURL>
                    <SegmentTemplate media="seg-${'$'}RepresentationID${'$'}-${'$'}Number%03d${'$'}.m4s" initialization="init-${'$'}RepresentationID${'$'}.mp4" duration="4" timescale="1"/>
                  </Representation>
                </AdaptationSet>
                <AdaptationSet mimeType="audio/mp4">
                  <Representation id="a1" bandwidth="64000">
                    <BaseURL>http://cdn.example/audio/</BaseURL>
                    <SegmentTemplate media="${'$'}RepresentationID${'$'}/${'$'}Time${'$'}.m4s" timescale="1000">
                      <SegmentTimeline><S t="0" d="5000" r="1"/></SegmentTimeline>
                    </SegmentTemplate>
                  </Representation>
                </AdaptationSet>
              </Period>
            </MPD>"""
        val parser = DashParser(Buffer().writeUtf8(mpd), StreamItem("http://origin/dash/manifest.mpd"))
        val emitted = mutableListOf<StreamItem>()
        val collector = launch(start = CoroutineStart.UNDISPATCHED) { parser.streamItemFlow.collect { emitted.add(it) } }
        val result = parser.parse()
        collector.cancel()
        assertTrue(result.toString(), result.success)

        val video = emitted.first { it.manifestType == ManifestType.ManifestTypeBitrate }
        assertEquals((1..3).map { "http://origin/dash/video/seg-v1-00$it.m4s" }, video.segments.map { it.segmentUrl })
        assertEquals(listOf(1, 2, 3), video.segments.map { it.index })
        assertEquals(listOf("http://origin/dash/video/init-v1.mp4"), video.mediaInitializationSegments.values.map { it.segmentUrl })

        val audio = emitted.first { it.manifestType == ManifestType.ManifestTypeAudio }
        assertTrue(audio is SegmentBaseStreamItem)
        assertEquals(listOf("http://cdn.example/audio/a1/0.m4s", "http://cdn.example/audio/a1/5000.m4s"), audio.segments.map { it.segmentUrl })
        assertTrue(audio.mediaInitializationSegments.isEmpty())
    }
}
