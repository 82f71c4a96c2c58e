package com.briridor.playassure.internal.dashparser

import com.briridor.common.internal.dashparser.DashPeriod
import com.briridor.common.internal.dashparser.SegmentTimelineElement
import com.briridor.common.internal.dashparser.UrlTemplate
import com.briridor.common.internal.dashparser.copyAllAttributes
import com.briridor.common.internal.dashparser.copyAndModifyAttributes
import com.briridor.common.internal.dashparser.copyTagRecursive
import com.briridor.common.internal.dashparser.getAttributeValue
import com.briridor.common.internal.dashparser.isEndTag
import com.briridor.common.internal.dashparser.isStartTag
import com.briridor.common.internal.dashparser.parseNextText
import com.briridor.common.internal.exceptions.ParseException
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.utility.Logger
import com.briridor.exoplayer.com.google.android.exoplayer2.C
import com.briridor.exoplayer.com.google.android.exoplayer2.util.Util
import com.briridor.playassure.internal.hlsparser.ParserResultState
import com.briridor.playassure.internal.manifeststream.DashVideoStreamItem
import com.briridor.playassure.internal.manifeststream.ParentStreamItem
import com.briridor.playassure.internal.manifeststream.SegmentBaseStreamItem
import com.briridor.playassure.internal.manifeststream.SegmentInfo
import com.briridor.playassure.internal.manifeststream.SegmentListStreamItem
import com.briridor.playassure.internal.manifeststream.SegmentTemplateStreamItem
import com.briridor.playassure.internal.manifeststream.StreamItem
import com.briridor.playassure.internal.utility.PlayAssureDiskUtils
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import okio.Buffer
import okio.BufferedSource
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import org.xmlpull.v1.XmlSerializer

internal class DashParser(private val data: BufferedSource,
                          private val streamItem: StreamItem) {
    companion object {
        val commonAttributes = listOf("mimeType", "id", "codecs", "width", "height", "lang", "bandwidth",
            "startNumber", "timescale", "duration")
    }

    private val xmlParserFactory: XmlPullParserFactory = try {
        XmlPullParserFactory.newInstance()
    } catch (e: XmlPullParserException) {
        throw RuntimeException("Couldn't create XmlPullParserFactory instance: ${e.message}")
    }

    private val _streamItemFlow: MutableSharedFlow<StreamItem> = MutableSharedFlow()
    val streamItemFlow: SharedFlow<StreamItem> = _streamItemFlow

    private var baseUrl = ""
    private var currentRepresentation: DashRepresentation? = null
    private var currentPeriod: DashPeriod? = null
    internal var mpdDuration = 0L
    val outputBuffer = Buffer()

    init {
        baseUrl = ParserUtils.removeLastPathComponent(streamItem.sourceUrl)
    }

    @Suppress("EXPERIMENTAL_API_USAGE")
    suspend fun parse(): ParserResultState {
        var success = false
        var errorInfo = ""
        try {
            val parser = xmlParserFactory.newPullParser()
            parser.setInput(data.inputStream(), null)
            val xmlSerializer = xmlParserFactory.newSerializer()
            xmlSerializer.setOutput(outputBuffer.outputStream(), Charsets.UTF_8.name())

            val root = parser.next()
            if (root == XmlPullParser.START_TAG && "MPD" == parser.name) {
                var segmentsForRepresentation: DashSegmentBase? = null
                var nextPeriodStart = 0L

                xmlSerializer.startDocument(null, false)
                val topLevelTag = parser.name
                xmlSerializer.startTag(parser.namespace, topLevelTag)
                copyAllAttributes(parser, xmlSerializer)

                // parse duration at this stage so that we can calculate all period durations (if possible)
                mpdDuration = parseDuration( getAttributeValue(parser, "mediaPresentationDuration"), C.TIME_UNSET)

                do {
                    parser.nextToken()
                    if (parser.eventType == XmlPullParser.TEXT) {
                        xmlSerializer.text(parser.text)
                    } else if (parser.eventType == XmlPullParser.COMMENT) {
                        xmlSerializer.comment(parser.text)
                    } else if (parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE) {
                        xmlSerializer.ignorableWhitespace(parser.text)
                    } else if (parser.isStartTag("BaseURL")) {
                        // the base url belongs to the current period if there is one, otherwise to the whole manifest
                        val parsedBaseUrl = parseNextText(parser, "BaseURL")
                        currentPeriod?.apply {
                            this.baseUrl = normalizeSegmentUrl(parsedBaseUrl, this@DashParser.baseUrl)
                        } ?: run {
                            this.baseUrl = normalizeSegmentUrl(parsedBaseUrl, this.baseUrl)
                        }
                    } else if (parser.isStartTag("AdaptationSet")) {
                        parseAdaptationSet(parser, xmlSerializer, segmentsForRepresentation)
                    } else if (parser.isStartTag("SegmentBase")) {
                        segmentsForRepresentation = parseSegmentBase(parser, xmlSerializer, null)
                    } else if (parser.isStartTag("SegmentList")) {
                        segmentsForRepresentation = parseSegmentList(parser, xmlSerializer, null)
                    } else if (parser.isStartTag("SegmentTemplate")) {
                        segmentsForRepresentation = parseSegmentTemplate(parser, xmlSerializer, null)
                    } else if (parser.isStartTag("Period")) {
                        xmlSerializer.startTag(parser.namespace, parser.name)
                        // by default the period lasts for the remainder of the presentation, when both are known
                        val duration = if (mpdDuration == C.TIME_UNSET || nextPeriodStart == C.TIME_UNSET) C.TIME_UNSET else mpdDuration - nextPeriodStart
                        parsePeriodTiming(parser, nextPeriodStart, duration)
                        copyAllAttributes(parser, xmlSerializer)
                        // the next period starts where this one ends, if that is known
                        nextPeriodStart = currentPeriod?.durationMs ?: C.TIME_UNSET
                        // read the attributes and store them for the period after populating
                        val attr = mutableMapOf<String, String>()
                        parseCommonAttributesToMap(parser, attr)
                        currentPeriod?.attributes = attr

                        if (nextPeriodStart != C.TIME_UNSET) {
                            nextPeriodStart += currentPeriod?.startMs ?: 0L
                        }
                    } else if (parser.isEndTag("Period")) {
                        // reached the end of this period, clear the references
                        currentPeriod = null
                        segmentsForRepresentation = null
                        xmlSerializer.endTag(parser.namespace, parser.name)
                    } else if (parser.isEndTag(topLevelTag)) {
                        xmlSerializer.endTag(parser.namespace, parser.name)
                    } else {
                        // unknown tags at this stage will be written across without parsing the contents
                        parser.copyTagRecursive(xmlSerializer)
                    }
                } while (!parser.isEndTag(topLevelTag) && coroutineContext.isActive)

                xmlSerializer.endDocument()
                xmlSerializer.flush()

                // write the output to the local file
                if (coroutineContext.isActive) {
                    writeOutputToFile()
                }

                success = coroutineContext.isActive
            } else {
                throw ParseException("inputStream does not contain a valid media presentation description")
            }

        } catch (e: IOException) {
            success = false
            errorInfo = e.message.toString()
        } catch (e: IllegalArgumentException) {
            success = false
            errorInfo = e.message.toString()
        } catch (e: IllegalStateException) {
            success = false
            errorInfo = e.message.toString()
        } catch (e: XmlPullParserException) {
            success = false
            errorInfo = e.message.toString()
        }

        // now complete, emit the updated StreamItem on the internal flow
        _streamItemFlow.emit(streamItem)

        return ParserResultState(success, errorInfo)
    }

    private suspend fun parseAdaptationSet(parser: XmlPullParser, serializer: XmlSerializer, segmentBaseParent: DashSegmentBase?) {
        // holds the segment information shared by the representations of this adaptation set
        var segmentBase: DashSegmentBase
        serializer.startTag(parser.namespace, parser.name)
        copyAllAttributes(parser, serializer)
        val commonAttributes = mutableMapOf<String, String>()
        parseCommonAttributesToMap(parser, commonAttributes )
        val parentUrl = segmentBaseParent?.baseUrl ?: currentPeriod?.baseUrl ?: baseUrl

        segmentBase = DashSegmentBase(parentUrl, parent = segmentBaseParent, attributes = commonAttributes)
        do {
            parser.nextToken()
            if (parser.eventType == XmlPullParser.TEXT) {
                serializer.text(parser.text)
            } else if (parser.eventType == XmlPullParser.COMMENT) {
                serializer.comment(parser.text)
            } else if (parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE) {
                serializer.ignorableWhitespace(parser.text)
            } else if (parser.isStartTag("Representation")) {
                // this format represents a set of resolution streams, with corresponding resolution and bitrate

                // a representation is only parsed when no other representation is in progress
                if (currentRepresentation == null) {
                    parseRepresentation(parser, serializer, segmentBase)
                }
            } else if (parser.isStartTag("SegmentList")) {
                segmentBase = parseSegmentList(parser, serializer, segmentBase)
            } else if (parser.isStartTag("SegmentTemplate")) {
                segmentBase = parseSegmentTemplate(parser, serializer, segmentBase)
            } else if (parser.isStartTag("SegmentBase")) {
                currentRepresentation?.let { rep ->
                    // we can attempt to seed the last given url in case it is actually valid to fetch the media
                    val lastSegmentName = ParserUtils.lastPathComponent(segmentBase.baseUrl)
                    if (lastSegmentName.isNotBlank()) {
                        serializer.startTag(parser.namespace, "BaseURL")
                        serializer.text("$lastSegmentName?sa=1&mid=${rep.uuid}&idx=0")
                        serializer.endTag(parser.namespace, "BaseURL")
                    }
                }
                segmentBase = parseSegmentBase(parser, serializer, segmentBase)
            } else if (parser.isStartTag("SupplementalProperty")) {
                // this can be ignored
            } else if (parser.isStartTag("ContentProtection")) {
                // drm should be written through
                parser.copyTagRecursive(serializer)
            } else if (parser.isEndTag("AdaptationSet")) {
                // close the AdaptationSet
                serializer.endTag(parser.namespace, parser.name)
            } else {
                // unknown tags at this stage will be written across without parsing the contents
                parser.copyTagRecursive(serializer)
            }
        } while (!parser.isEndTag("AdaptationSet") && coroutineContext.isActive)
    }

    private suspend fun parseRepresentation(parser: XmlPullParser, serializer: XmlSerializer, segmentBaseParent: DashSegmentBase?) {
        // the stream type in this context is determined by the mime type of the representation
        // represents a singular media definition
        var commonAttributes = mutableMapOf<String, String>()
        parseCommonAttributesToMap(parser, commonAttributes)

        val representation = DashRepresentation()
        currentRepresentation = representation
        val parentUrl = segmentBaseParent?.baseUrl ?: currentPeriod?.baseUrl ?: baseUrl
        var segmentBase = DashSegmentBase(parentUrl, representation = representation, parent = segmentBaseParent, attributes =  commonAttributes)
        val mime = segmentBase.attributes["mimeType"]
        mime?.let {
            val manifestType = streamTypeFromMime(it)
            segmentBase.mimeType = mime
            segmentBase.manifestType = manifestType
        }
        representation.attributes = segmentBase.attributes.toMap()
        representation.manifestType = segmentBase.manifestType

        serializer.startTag(parser.namespace, parser.name)
        // the representation id is replaced by the internal uuid of the representation
        copyAndModifyAttributes(parser, serializer) { name, value ->
            if (name == "id") representation.uuid.toString() else value
        }

        var hasBaseUrl = false
        do {
            parser.nextToken()
            if (parser.eventType == XmlPullParser.TEXT) {
                serializer.text(parser.text)
            } else if (parser.eventType == XmlPullParser.COMMENT) {
                serializer.comment(parser.text)
            } else if (parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE) {
                serializer.ignorableWhitespace(parser.text)
            } else if (parser.isStartTag("BaseURL")) {
                var baseURLPath = parseNextText(parser, "BaseURL")
                baseURLPath = normalizeSegmentUrl(baseURLPath, segmentBase.baseUrl)
                segmentBase.baseUrl = baseURLPath
                segmentBase.streamItem?.basePath = baseURLPath
                hasBaseUrl = true
            } else if (parser.isStartTag("SegmentList")) {
                segmentBase = parseSegmentList(parser, serializer, segmentBase)
            } else if (parser.isStartTag("SegmentTemplate")) {
                segmentBase = parseSegmentTemplate(parser, serializer, segmentBase)
            } else if (parser.isStartTag("SegmentBase")) {
                // we can attempt to seed the last given url in case it is actually valid to fetch the media
                val lastSegmentName = ParserUtils.lastPathComponent(segmentBase.baseUrl)
                if (lastSegmentName.isNotBlank()) {
                    serializer.startTag(parser.namespace, "BaseURL")
                    serializer.text("$lastSegmentName?sa=1&mid=${representation.uuid}&idx=1")
                    serializer.endTag(parser.namespace, "BaseURL")
                    serializer.text("\n")
                }
                segmentBase = parseSegmentBase(parser, serializer, segmentBase)
            } else if (parser.isStartTag("ContentProtection")) {
                // drm is not written through at this level: the element and its children are skipped
                val depth = parser.depth
                while (!(parser.isEndTag("ContentProtection") && parser.depth == depth)) parser.nextToken()
            } else if (parser.isEndTag("Representation")) {
                if (segmentBase.streamItem == null && hasBaseUrl) {
                    segmentBase.streamItem = SegmentBaseStreamItem(segmentBase.baseUrl, representation.manifestType, attributes = segmentBase.attributes, sourceUrl = segmentBase.baseUrl)
                    val lastSegmentName = ParserUtils.lastPathComponent(segmentBase.baseUrl)
                    if (lastSegmentName.isNotBlank()) {
                        serializer.startTag(parser.namespace, "BaseURL")
                        serializer.text("$lastSegmentName?sa=1&mid=${representation.uuid}&idx=1")
                        serializer.endTag(parser.namespace, "BaseURL")
                    }
                }
                // ending this representation stream definition
                serializer.endTag(parser.namespace, parser.name)
            } else if (parser.isStartTag()) {
                parser.copyTagRecursive(serializer)
            }
            else {
                Logger.d("Not processing ${parser.name} tag")
            }
        } while (!parser.isEndTag("Representation") && coroutineContext.isActive)

        // need to handle the Representation by emitting the stream segment information
        segmentBase.streamItem?.let {
            // signal the final updates to create the complete stream item
            it.updateUuid(representation.uuid)
            it.attributes = representation.attributes
            it.updateManifestType(representation.manifestType)
            it.populateSegments(representation, currentPeriod?.durationMs ?: C.TIME_UNSET)
            var outgoingStreamItem: ParentStreamItem = it
            if (it.manifestType == ManifestType.ManifestTypeBitrate) {
                // need to update for video so that we can adjust segment duration such that it can be
                // determined very early on
                outgoingStreamItem = DashVideoStreamItem(it, baseUrl)
                // without a known segment duration, spread the period duration over the segments
                if (it.duration == C.TIME_UNSET || it.duration == 0L) {
                    val duration = currentPeriod?.durationMs ?: C.TIME_UNSET
                    if (duration != C.TIME_UNSET && outgoingStreamItem.segments.isNotEmpty()) {
                        it.duration = duration * it.timescale / 1000 / outgoingStreamItem.segments.size
                    }
                }
                outgoingStreamItem.also {videoStreamItem ->
                    val segmentDuration = if (it.duration == C.TIME_UNSET) 0 else
                        BigDecimal(it.duration).divide(BigDecimal(it.timescale), 0, RoundingMode.CEILING).toBigIntegerExact().toInt()
                    videoStreamItem.segmentDuration = segmentDuration
                }

            }
            outgoingStreamItem.downloaded = true // mark the item as "downloaded"
            _streamItemFlow.emit(outgoingStreamItem)
        } ?: run {
            throw ParseException("Representation parsed with no Segment content")
        }

        currentRepresentation = null
    }

    private fun parseCommonAttributesToMap(parser: XmlPullParser, values: MutableMap<String, String> ) {
        for (attr in commonAttributes) {
            getAttributeValue(parser, attr)?.let {
                values[attr] = it
            }
        }
    }

    private suspend fun parseSegmentBase(parser: XmlPullParser, serializer: XmlSerializer, segmentBase: DashSegmentBase?): DashSegmentBase {
        // represents a single media segment that can be grabbed by streaming or downloading the file
        serializer.startTag(parser.namespace, parser.name)
        copyAllAttributes(parser, serializer)

        val representation = currentRepresentation ?: DashRepresentation()
        val parentUrl = segmentBase?.baseUrl ?: currentPeriod?.baseUrl ?: baseUrl
        val manifestType = segmentBase?.manifestType ?: ManifestType.ManifestTypeBitrate
        val segmentBaseStreamItem = SegmentBaseStreamItem("", manifestType, attributes = emptyMap(), sourceUrl = parentUrl)
        representation.segmentStreamItem = segmentBaseStreamItem

        do {
            parser.nextToken()
            if (parser.eventType == XmlPullParser.TEXT) {
                serializer.text(parser.text)
            } else if (parser.eventType == XmlPullParser.COMMENT) {
                serializer.comment(parser.text)
            } else if (parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE) {
                serializer.ignorableWhitespace(parser.text)
            } else if (parser.isEndTag("SegmentBase")) {
                serializer.endTag(parser.namespace, parser.name)
            } else {
                // unknown tags at this stage will be written across without parsing the contents
                parser.copyTagRecursive(serializer)
            }
        } while (!parser.isEndTag("SegmentBase") && coroutineContext.isActive)

        return DashSegmentBase(baseUrl = baseUrl, streamItem =  segmentBaseStreamItem, representation = representation, parent = segmentBase)
    }

    private suspend fun parseSegmentList(parser: XmlPullParser, serializer: XmlSerializer, segmentBase: DashSegmentBase?): DashSegmentBase {
        val representation = currentRepresentation ?: DashRepresentation()
        val parentUrl = segmentBase?.baseUrl ?: currentPeriod?.baseUrl ?: baseUrl
        val segmentListStreamItem = SegmentListStreamItem(parentUrl, representation.manifestType, attributes = emptyMap(), sourceUrl =  baseUrl)
        val segments = segmentListStreamItem.segments
        var segmentIndex = 1

        serializer.startTag(parser.namespace, parser.name)
        copyAllAttributes(parser, serializer)
        do {
            parser.nextToken()
            if (parser.eventType == XmlPullParser.TEXT) {
                serializer.text(parser.text)
            } else if (parser.eventType == XmlPullParser.COMMENT) {
                serializer.comment(parser.text)
            } else if (parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE) {
                serializer.ignorableWhitespace(parser.text)
            } else if (parser.isStartTag("Initialization")) {
                // this is actually matched with the current segment index, but does not contain an index reference
                // this must always interpreted as the initialization segment
                parseMediaRangeUrl(parser,segmentIndex, true, parentUrl)?.also {
                    segmentListStreamItem.mediaInitializationSegments.put(segmentIndex, it)

                    var segmentSourceUrl = cleanInternalSegmentUrl(it.segmentUrl)
                    val extraInfoSeparator = if (it.segmentUrl.contains("?")) "&" else "?"
                    segmentSourceUrl = "$segmentSourceUrl${extraInfoSeparator}sa=1&sid=${representation.uuid}&idx=$segmentIndex&misid=${representation.uuid}"

                    if (representation.manifestType == ManifestType.ManifestTypeBitrate) {
                        // this is the bitrate specific marker that we are coming back here with a segment
                        // that represents a fragment
                        segmentSourceUrl += "&isv"
                    }

                    // if there is a byte range for this segment and no sourceURL, the updated url is
                    // added as the sourceURL attribute and the range is dropped
                    val modifyRanges = it.byteRangeLength > 0 && getAttributeValue(parser, "sourceURL") == null

                    serializer.startTag(parser.namespace, parser.name)
                    if (modifyRanges) serializer.attribute(parser.namespace, "sourceURL", segmentSourceUrl)

                    copyAndModifyAttributes(parser, serializer) { name, value ->
                        when {
                            name == "sourceURL" -> segmentSourceUrl
                            modifyRanges && name == "range" -> null
                            else -> value
                        }
                    }
                    serializer.endTag(parser.namespace, parser.name)
                }
            } else if (parser.isStartTag("SegmentURL")) {
                parseMediaRangeUrl(parser, segmentIndex, false, parentUrl)?.also {
                    segments.add(it)
                    var segmentSourceUrl = cleanInternalSegmentUrl(it.segmentUrl)
                    val extraInfoSeparator = if (it.segmentUrl.contains("?")) "&" else "?"
                    segmentSourceUrl = "$segmentSourceUrl${extraInfoSeparator}sa=1&sid=${representation.uuid}&idx=$segmentIndex"
                    if (representation.manifestType == ManifestType.ManifestTypeBitrate) {
                        // this is the bitrate specific marker that we are coming back here with a segment
                        // that represents a fragment
                        segmentSourceUrl += "&isv"
                    }

                    // if there is a byte range for this segment and no media url, the updated url is
                    // added as the media attribute and the range is dropped
                    val modifyRanges = it.byteRangeLength > 0 && getAttributeValue(parser, "media") == null

                    serializer.startTag(parser.namespace, parser.name)
                    if (modifyRanges) serializer.attribute(parser.namespace, "media", segmentSourceUrl)
                    copyAndModifyAttributes(parser, serializer) { name, value ->
                        when {
                            name == "media" -> segmentSourceUrl
                            modifyRanges && name == "mediaRange" -> null
                            else -> value
                        }
                    }
                    serializer.endTag(parser.namespace, parser.name)
                    segmentIndex++
                }

            } else if (parser.isStartTag("SegmentTimeline")) {
                // parse the timeline to get the start time and duration of the individual segments
                segmentListStreamItem.timeline = parseSegmentTimeline(parser, serializer, currentPeriod?.durationMs
                    ?: C.TIME_UNSET
                )
            } else if (parser.isEndTag("SegmentList")) {
                // end of segment list within the representation tag
                serializer.endTag(parser.namespace, parser.name)
            } else if (parser.isStartTag()) {
                // continue to pass through any unseen information in this segment list
                parser.copyTagRecursive(serializer)
            }
        } while (!parser.isEndTag("SegmentList") && coroutineContext.isActive)

        return DashSegmentBase(baseUrl = parentUrl, streamItem =  segmentListStreamItem, representation = representation, parent = segmentBase)
    }

    fun parseMediaRangeUrl(parser: XmlPullParser, segmentIndex: Int, initializationSegment: Boolean, baseUrl: String): SegmentInfo? {
        var segmentUrl = getAttributeValue(parser, if(initializationSegment) "sourceURL" else "media")
        val segmentRange = getAttributeValue(parser, if (initializationSegment) "range" else "mediaRange")
        var byteRangeStart = -1
        var byteRangeLength = -1

        // parsing expecting result of format:  start-end
        try {
            segmentRange?.let {
                val rangeParts = it.split("-")
                // if something went very wrong, at least pickup a start without any end information
                if (rangeParts.isNotEmpty()) {
                    byteRangeStart = rangeParts[0].toInt()
                    if (rangeParts.size > 1) {
                        byteRangeLength = rangeParts[1].toInt() - byteRangeStart + 1
                    }
                }
            }
        } catch (nfe: NumberFormatException) {
            Logger.w("Could not parse range defined in DASh manifest: $segmentRange")
            throw ParseException("Failed to parse range in segment definition")
        }

        if ((byteRangeStart >= 0 || byteRangeLength >= 0) && segmentUrl == null) {
            // if this is a full range url then put the base url here in case
            segmentUrl = baseUrl
        }

        segmentUrl?.let {
            val normalizedURL = normalizeSegmentUrl(it, baseUrl)
            return SegmentInfo(segmentIndex, normalizedURL, false, currentRepresentation?.manifestType == ManifestType.ManifestTypeBitrate, initializationSegment, "", byteRangeStart, byteRangeLength)
        }

        return null
    }

    private suspend fun parseSegmentTemplate(parser: XmlPullParser, serializer: XmlSerializer, segmentBase: DashSegmentBase?): DashSegmentBase {
        val parentUrl = segmentBase?.baseUrl ?: currentPeriod?.baseUrl ?: baseUrl
        val duration = getAttributeValue(parser, "duration")?.toLong() ?: C.TIME_UNSET
        val timescale = getAttributeValue(parser, "timescale")?.toLong() ?: segmentBase?.attributes?.get("timescale")?.toLong() ?: C.TIME_UNSET
        val startNumber = getAttributeValue(parser, "startNumber")?.toLong() ?: 1L

        // this specifies segment URLs by applying a template-based scheme

        var media = getAttributeValue(parser, "media")
            ?: run {
                parser.copyTagRecursive(serializer)
                // without a media template only the common attributes are handed back
                val commonAttributes = mutableMapOf<String, String>()

                listOf("bandwidth", "startNumber", "timescale", "duration").forEach {
                    getAttributeValue(parser, it)?.let{ value -> commonAttributes[it] = value}
                }
                return DashSegmentBase(parentUrl, representation = currentRepresentation ?: DashRepresentation(), attributes =  commonAttributes, parent = segmentBase)
            }
        serializer.startTag(parser.namespace, parser.name)

        var mediaTemplate = UrlTemplate.compile(media)
        segmentBase?.let { sb ->
            // derive the manifest type from the mime type if it is not yet known
            if (sb.mimeType == null) {
                sb.attributes["mimeType"]?.let { mime ->
                    val manifestType = streamTypeFromMime(mime)
                    sb.apply {
                        mimeType = mime
                        this.manifestType = manifestType
                    }
                }
            }
        }

        val isVideoStream = segmentBase?.manifestType == ManifestType.ManifestTypeBitrate
        val videoStreamSuffix = if (isVideoStream) "&isv" else ""
        // standard url for a media segment
        var mediaSegmentBaseUrl = run {
            "segment?sa=1&sid=\$RepresentationID\$$videoStreamSuffix" + if (mediaTemplate.containsNumber()) "&idx=\$Number\$" else if (mediaTemplate.containsTimeline()) "&idx=0&ts=\$Time\$" else "&idx=\$Number\$"
        }

        // attempt to extract an initialization template if one is present
        var initializationTemplate: UrlTemplate? = null
        // standard url for an initialization segment
        var initializationSegmentUrl = "initsegment?sa=1&sid=0&misid=\$RepresentationID\$$videoStreamSuffix"

        getAttributeValue(parser, "initialization")?.let { initialization ->
            initializationTemplate = UrlTemplate.compile(initialization)
            if (initializationTemplate!!.containsNumber()) {
                initializationSegmentUrl +=  "&idx=\$Number\$"
            } else if (initializationTemplate!!.containsTimeline()) {
                initializationSegmentUrl +=  "&idx=1&ts=\$Time\$"
            } else {
                initializationSegmentUrl +=  "&idx=1"
            }
        }

        val currentRepresentation = currentRepresentation
        val manifestType = currentRepresentation?.manifestType ?: ManifestType.ManifestTypeBitrate
        val segmentTemplateStreamItem = SegmentTemplateStreamItem(parentUrl, manifestType, attributes = emptyMap(), sourceUrl =  baseUrl, template = mediaTemplate, initialization = initializationTemplate)
        segmentTemplateStreamItem.duration = duration
        segmentTemplateStreamItem.startNumber = startNumber
        segmentTemplateStreamItem.timescale = timescale

        // the media and initialization templates are replaced by the internal urls
        copyAndModifyAttributes(parser, serializer) { name, value ->
            when (name) {
                "media" -> mediaSegmentBaseUrl
                "initialization" -> initializationSegmentUrl
                else -> value
            }
        }

        do {
            parser.nextToken()
            if (parser.eventType == XmlPullParser.TEXT) {
                serializer.text(parser.text)
            } else if (parser.eventType == XmlPullParser.COMMENT) {
                serializer.comment(parser.text)
            } else if (parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE) {
                serializer.ignorableWhitespace(parser.text)
            } else if (parser.isStartTag("SegmentTimeline")) {
                segmentTemplateStreamItem.timeline = parseSegmentTimeline(parser, serializer, currentPeriod?.durationMs?.takeIf { it != C.TIME_UNSET }?.let { it * (if (timescale > 0) timescale else 1) / 1000 } ?: C.TIME_UNSET)
            } else if (parser.isEndTag("SegmentTemplate")) {
                // end of segment template within the representation tag
                serializer.endTag(parser.namespace, parser.name)
            } else if (parser.isStartTag()) {
                // pass through any unknown content
                parser.copyTagRecursive(serializer)
            }
        } while (!parser.isEndTag("SegmentTemplate") && coroutineContext.isActive)

        return DashSegmentBase(baseUrl = parentUrl, streamItem = segmentTemplateStreamItem, representation = currentRepresentation ?: DashRepresentation(), parent = segmentBase)
    }

    suspend fun parseSegmentTimeline(parser: XmlPullParser, serializer: XmlSerializer, timelineDuration: Long): List<SegmentTimelineElement> {
        serializer.startTag(parser.namespace, parser.name)

        // this represents a timeline that may have some form of value and repetition associated with it
        val timeline = mutableListOf<SegmentTimelineElement>()
        var elementDuration = C.TIME_UNSET
        var elementRepeat = 0 // value - 1
        var runningStartTime = 0L
        var inElementParsing = false

        do {
            parser.nextToken()
            if (parser.eventType == XmlPullParser.TEXT) {
                serializer.text(parser.text)
            } else if (parser.eventType == XmlPullParser.COMMENT) {
                serializer.comment(parser.text)
            } else if (parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE) {
                serializer.ignorableWhitespace(parser.text)
            } else if (parser.isStartTag("S")) {
                // 't' is the start time in timescale units, 'd' the segment duration and 'r' the number
                // of repetitions; a negative 'r' repeats up to the next start time (or the end of the
                // timeline). The previous element is completed before the new one is started.
                val elementStartTime = getAttributeValue(parser, "t")?.toLong() ?: C.TIME_UNSET

                if (inElementParsing) {
                    runningStartTime = addSegmentTimelineElementsToList(timeline, runningStartTime, elementDuration, elementStartTime, elementRepeat)
                }

                if (elementStartTime != C.TIME_UNSET) {
                    runningStartTime = elementStartTime
                }
                elementDuration = getAttributeValue(parser, "d")?.toLong() ?: C.TIME_UNSET
                elementRepeat = getAttributeValue(parser, "r")?.toInt() ?: 0
                // segment timeline element has been done with
                inElementParsing = true
                serializer.startTag(parser.namespace, parser.name)
                copyAllAttributes(parser, serializer)
            } else if (parser.isStartTag()) {
                // pass down any additional unparsed data
                parser.copyTagRecursive(serializer)
            } else if (parser.isEndTag("S") || parser.isEndTag("SegmentTimeline")) {
                serializer.endTag(parser.namespace, parser.name)
            }
        } while (!parser.isEndTag("SegmentTimeline") && coroutineContext.isActive)

        // complete the last element, using the timeline duration as its end
        if (inElementParsing) {
            addSegmentTimelineElementsToList(timeline, runningStartTime, elementDuration, timelineDuration, elementRepeat)
        }

        return timeline
    }


    fun addSegmentTimelineElementsToList(list: MutableList<SegmentTimelineElement>, startTime: Long, elementDuration: Long, endTime: Long, elementRepeat: Int): Long {
        var newStartTime = startTime
        val numberOfSegmentsInElement = if (elementRepeat >= 0) {
            elementRepeat + 1
        } else {
            Util.ceilDivide(endTime - startTime, elementDuration).toInt()
        }

        for (i in 0 until numberOfSegmentsInElement) {
            list.add(SegmentTimelineElement(newStartTime, elementDuration))
            newStartTime += elementDuration
        }

        return newStartTime
    }

    fun parsePeriodTiming(parser: XmlPullParser, defaultStart: Long, defaultDuration: Long) {
        val startMs = getAttributeValue(parser, "start")?.let {
            Util.parseXsDuration(it)
        } ?: defaultStart

        val durationMs = parseDuration(getAttributeValue(parser, "duration"), defaultDuration)
        currentPeriod = DashPeriod( startMs, durationMs )
    }

    private fun parseDuration(value: String?, defaultDuration: Long): Long {
        return value?.let {
            Util.parseXsDuration(value)
        } ?: defaultDuration
    }

    private fun streamTypeFromMime(mimeType: String) : ManifestType {
        return when {
            mimeType.startsWith("audio") -> ManifestType.ManifestTypeAudio
            mimeType.startsWith("video") -> ManifestType.ManifestTypeBitrate
            mimeType.startsWith("subtitle") -> ManifestType.ManifestTypeCC
            mimeType.startsWith("application") -> ManifestType.ManifestTypeApplication
            else -> throw ParseException("Unrecognized media type in dash manifest: $mimeType")
        }
    }

    private fun normalizeSegmentUrl(url: String, baseUrl: String): String {
        return if (!url.startsWith("http")) {
            ParserUtils.uriFromBaseAndPath(baseUrl, url)
        } else url
    }

    private fun cleanInternalSegmentUrl(url: String): String {
        return if (url.startsWith("http")) {
            ParserUtils.lastPathComponent(url)
        } else url
    }

    private suspend fun writeOutputToFile() {
        val localFileSize = streamItem.localFilePath?.let {localFile ->
            val sink = PlayAssureDiskUtils.getSinkForFile(localFile)
            // the size is the total of the bytes written to the local file
            var totalBytesRead = 0L
            sink.use { fileResource ->
                val tmp = Buffer()
                while (coroutineContext.isActive) {
                    val read = outputBuffer.read(tmp, 8192L)
                    if (read == -1L) break
                    totalBytesRead += read
                    fileResource.write(tmp, read)
                    fileResource.flush()
                }
            }
            totalBytesRead
        } ?: 0L
        streamItem.localFileSize = localFileSize
    }
}
