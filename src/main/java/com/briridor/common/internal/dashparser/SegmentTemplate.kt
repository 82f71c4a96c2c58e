package com.briridor.common.internal.dashparser

import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.utility.Logger

/**
 * Expands a DASH SegmentTemplate into segment URLs, resolved against [basePathUrl] and handed to
 * [addMediaInitializationSegment] and [addSegment], numbered from 1.
 *
 * @param duration segment duration in [timescale] units, or the unset time marker
 * @param timescale units per second; 0 or less counts as 1
 */
abstract class SegmentTemplate(
    private val manifestType: ManifestType,
    private val basePathUrl: String,
    private val mediaTemplate: UrlTemplate,
    private val initializationTemplate: UrlTemplate?,
    private val timeline: List<SegmentTimelineElement>?,
    private val startNumber: Long,
    private val duration: Long,
    private val timescale: Long
) {
    abstract fun addMediaInitializationSegment(index: Int, segmentUrl: String, encryption: Boolean, video: Boolean, mediaInitializationSection: Boolean)

    abstract fun addSegment(index: Int, segmentUrl: String, encryption: Boolean, video: Boolean)

    /**
     * Adds the initialization segment (index 1, when there is an initialization template) and the
     * media segments: one per [timeline] entry, or else ceil(period duration / segment duration)
     * of them. `$RepresentationID$` and `$Bandwidth$` come from the representation's `id` and
     * `bandwidth` attributes, `$Number$` counts from startNumber and `$Time$` is the segment's
     * start time.
     *
     * @param periodDurationMs length of the period in milliseconds, or the unset time marker
     */
    fun populateSegments(representation: DashRepresentationBase, periodDurationMs: Long) {
        val representationId = representation.attributes["id"] ?: representation.uuid
        val bandwidth = representation.attributes["bandwidth"]?.toLongOrNull() ?: 0L
        val video = manifestType == ManifestType.ManifestTypeBitrate
        val entries = timeline

        initializationTemplate?.let {
            val time = entries?.firstOrNull()?.startTime ?: 0L
            addMediaInitializationSegment(1, resolve(it.buildUri(representationId, startNumber, bandwidth, time)), false, video, true)
        }

        if (!entries.isNullOrEmpty()) {
            entries.forEachIndexed { i, element ->
                val url = mediaTemplate.buildUri(representationId, startNumber + i, bandwidth, element.startTime)
                addSegment(i + 1, resolve(url), false, video)
            }
            return
        }

        if (duration <= 0 || periodDurationMs <= 0) {
            Logger.w("Segment template without timeline, segment duration ($duration) or period duration ($periodDurationMs)")
            return
        }
        val units = if (timescale > 0) timescale else 1L
        // period ms * units / (duration * 1000), rounded up
        val denominator = duration * 1000
        val count = (periodDurationMs * units + denominator - 1) / denominator
        for (i in 0 until count) {
            val url = mediaTemplate.buildUri(representationId, startNumber + i, bandwidth, i * duration)
            addSegment((i + 1).toInt(), resolve(url), false, video)
        }
    }

    private fun resolve(url: String): String =
        if (url.startsWith("http")) url else ParserUtils.uriFromBaseAndPath(basePathUrl, url)
}
