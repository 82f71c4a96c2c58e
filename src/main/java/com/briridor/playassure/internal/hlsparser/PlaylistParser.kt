/*
 * Reads an HLS media playlist line by line from a BufferedSource and rewrites segment,
 * initialization-section and key URIs into local names tagged with query parameters. It also
 * records each referenced resource as a SegmentInfo on the stream item. parse drives the loop and
 * hands tags to the process methods, which all append to one shared output list and share
 * segmentIndex. Because of that shared index, a map or key read before a segment carries the same
 * index as that segment. Key lines also feed a running hash that is stored on the stream item.
 * After the loop, the collected lines are written to the item's local file unless the item is an
 * inline video stream.
 */
package com.briridor.playassure.internal.hlsparser

import com.briridor.common.internal.hlsparser.M3u8ParserUtils
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.utility.Logger
import com.briridor.playassure.internal.manifeststream.HlsInlineVideoStreamItem
import com.briridor.playassure.internal.manifeststream.HlsVideoStreamBase
import com.briridor.playassure.internal.manifeststream.ParentStreamItem
import com.briridor.playassure.internal.manifeststream.SegmentInfo
import com.briridor.playassure.internal.manifeststream.StreamItem
import com.briridor.playassure.internal.manifeststream.VideoStreamBase
import com.briridor.playassure.internal.utility.HashProcessor
import com.briridor.playassure.internal.utility.PlayAssureDiskUtils
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import okio.BufferedSource
import okio.utf8Size

internal class PlaylistParser(
    private val data: BufferedSource,
    private val streamItem: StreamItem
) {

    /**
     * Holds the rewritten playlist lines in output order; outputLines refers to this same list, so
     * it sees every line added later.
     */
    private val _processedLines = mutableListOf<String>()

    /**
     * Starts at 1 and is advanced only after a segment URI line is handled.
     */
    private var segmentIndex = 1

    /**
     * Takes in every EXT-X-KEY line, plus the segment URI line that follows a key found inside a
     * segment entry.
     */
    private var encryptionHashProcessor = HashProcessor()

    val outputLines: List<String> = _processedLines

    val encryptionHash: String
        get() = encryptionHashProcessor.hash()

    /**
     * Any exception thrown by the helpers, such as a missing URI or a truncated entry, is turned
     * into a failed ParserResultState that carries its message.
     */
    suspend fun parse(): ParserResultState {
        var errorMsg = ""
        return try {
            while (currentCoroutineContext().isActive) {
                // readUtf8Line returns null at the end of the source, which ends the loop; lines
                // are trimmed before prefix matching.
                val line = data.readUtf8Line()?.trim() ?: break
                when {
                    // end of parse
                    line.startsWith("#EXT-X-ENDLIST") -> {
                        _processedLines.add(line)
                        break
                    }
                    line.startsWith("#EXT-X-MAP") -> processMediaInitializationSection(line)
                    line.startsWith("#EXT-X-TARGETDURATION") -> processSegmentDuration(line)
                    line.startsWith("#EXT-X-KEY") -> processEncryptionKey(line)
                    line.startsWith("#EXT-X-DISCONTINUITY") -> _processedLines.add(line)
                    // Reads on past the following tag lines, up to and including the segment URI
                    // line.
                    line.startsWith("#EXTINF") -> processSegmentTag(line)
                    else -> {
                        Logger.d("Unused line: $line")
                        _processedLines.add(line)
                    }
                }
            }

            // The hash is stored only when at least one key with both an IV and a URI was
            // recorded.
            if (streamItem.encryptionSegments.isNotEmpty()) {
                streamItem.encryptionKeyHash = encryptionHash
                val bitrate =
                    if (streamItem is HlsVideoStreamBase) streamItem.bitRate else 0L
                Logger.v("Calculated encryption hash " + streamItem.encryptionKeyHash + " for stream at bitrate " + bitrate + '.')
            }
            // Inline items get no file; their lines stay available through outputLines.
            if (streamItem !is HlsInlineVideoStreamItem) {
                writeOutputToFile()
            }
            ParserResultState(true, errorMsg)
        } catch (e: Exception) {
            // If the exception has no message, toString yields the text "null".
            errorMsg = e.message.toString()
            ParserResultState(false, errorMsg)
        }
    }

    /**
     * For example, the URI "init.mp4" at index 3 with uuid U becomes
     * "init.mp4?sa=1&misid=U&idx=3"; "&" is used instead of "?" when the last path component
     * already has a query. A line without a uri throws, which fails the whole parse.
     */
    fun processMediaInitializationSection(line: String) {
        val properties = M3u8ParserUtils.parseExtXMapLine(line)
        properties["uri"]?.let {
            // URIs starting with "http" are kept for download as they are; other URIs are resolved
            // against basePath.
            val uri = if (it.startsWith("http"))
                it
            else
                ParserUtils.uriFromBaseAndPath(streamItem.basePath, it)

            val segment = SegmentInfo(
                index = segmentIndex,
                segmentUrl = uri,
                mediaInitializationSection = true
            )
            streamItem.mediaInitializationSegments[segmentIndex] = segment
            val lastPathComponent = ParserUtils.lastPathComponent(uri)
            val delim = if (lastPathComponent.contains("?")) "&" else "?"
            properties["uri"] = lastPathComponent + delim + "sa=1&misid=${streamItem.uuid}&idx=$segmentIndex"
            _processedLines.add(
                M3u8ParserUtils.buildExtXMapLine(properties)
            )
        } ?: run {
            Logger.w("X-MAP missing URI")
            throw IllegalArgumentException("X-MAP missing URI")
        }
    }

    /**
     * Takes the text after the first colon; a value that is not an integer leaves segmentDuration
     * unchanged, and the line is passed through either way.
     */
    fun processSegmentDuration(line: String) {
        val durationString = line.substringAfter(":")
        if (streamItem is VideoStreamBase) {
            try {
                streamItem.segmentDuration = durationString.toInt()
            } catch (e: NumberFormatException) {
                Logger.d("Failed to parse duration: " + e.message)
            }
        }
        _processedLines.add(line)
    }

    /**
     * Tag lines after EXTINF are consumed until the first empty line or line not starting with
     * "#", which is taken as the segment URI. The byte-range tag is not copied to the output; its
     * values travel in SegmentInfo, and -1 means no byte range.
     */
    suspend fun processSegmentTag(line: String) {
        _processedLines.add(line)
        var nextLine = data.readUtf8Line() ?: throw IllegalStateException("Failed to parse playlist entry")
        var foundDynamicEncryptionKey = false
        var byteRangeLength = -1
        var byteRangeOffset = -1
        while (currentCoroutineContext().isActive and (nextLine.isNotEmpty()) && nextLine.startsWith("#")) {
            if (nextLine.startsWith("#EXT-X-KEY"))
                foundDynamicEncryptionKey = processEncryptionKey(nextLine)
            else if (nextLine.startsWith("#EXT-X-BITRATE"))
                _processedLines.add(nextLine)
            else if (nextLine.startsWith("#EXT-X-BYTERANGE"))
            processByteRange(nextLine).run {
                byteRangeOffset = first
                byteRangeLength = second
            }
            else
                _processedLines.add(nextLine)
            nextLine = data.readUtf8Line()
                ?: throw IllegalStateException("Failed to parse playlist entry")
        }
        // uri keeps the form used for downloading, while nextLine becomes the name written into
        // the playlist: an absolute URL is cut to its last path component, and a relative path is
        // kept as written while uri is resolved.
        var uri = nextLine
        // whenever dynamic encryption key is found, update encryption hash with new key
        if (foundDynamicEncryptionKey) {
            encryptionHashProcessor.update(nextLine)
            foundDynamicEncryptionKey = false
        }
        if (nextLine.startsWith("http")) {
            nextLine = ParserUtils.lastPathComponent(nextLine)
        } else {
            uri = ParserUtils.uriFromBaseAndPath(streamItem.basePath, nextLine)
        }

        val segmentFileHint =
            if (streamItem is ParentStreamItem) streamItem.localFileHint else ""

        val segment = SegmentInfo(
            index = segmentIndex,
            segmentUrl = uri,
            encryption = false,
            video = streamItem is VideoStreamBase,
            mediaInitializationSection = false,
            localFileHint = segmentFileHint,
            byteRangeStart = byteRangeOffset,
            byteRangeLength = byteRangeLength
        )
        val delim = if (nextLine.contains("?")) "&" else "?"
        // For example, "seg5.ts" at index 5 becomes "seg5.ts?sa=1&sid=U&idx=5", and "&isv" is
        // appended for video streams.
        var modifiedPlaylistLine = nextLine + delim + "sa=1&sid=${streamItem.uuid}&idx=$segmentIndex"

        if (streamItem is VideoStreamBase) {
            modifiedPlaylistLine += "&isv"
            // Only the controlling video stream records segments, but the line is still rewritten
            // and the index still advances.
            if (streamItem.controllingVideoStreamForSegments)
                streamItem.segments.add(segment)
            else
                Logger.w("Expected duplicated playlist for video stream item")
        } else {
            streamItem.segments.add(segment)
        }

        _processedLines.add(modifiedPlaylistLine)
        segmentIndex++
    }

    /**
     * Returns true only when the key line was rewritten. The line goes into the hash before it is
     * parsed, so unrecognized keys and keys without an IV also change the hash. A key with an IV
     * but no URI throws.
     */
    fun processEncryptionKey(line: String): Boolean {
        encryptionHashProcessor.update(line)
        val properties = M3u8ParserUtils.parseExtKeyLine(line)
        if (properties.isNotEmpty()) {
            // Only keys with an IV get their URI rewritten; other keys are kept as they are
            if (properties.containsKey("IV")) {
                properties["URI"]?.let { uri ->
                    val delim = if (uri.contains("?")) "&" else "?"
                    // A relative key URI is resolved against basePath, as segment URIs are.
                    val segment = SegmentInfo(
                        index = segmentIndex,
                        segmentUrl = if (uri.startsWith("http")) uri else ParserUtils.uriFromBaseAndPath(streamItem.basePath, uri),
                        encryption = true
                    )
                    // Keyed by the current segmentIndex, so a second key before the same segment
                    // replaces the first.
                    streamItem.encryptionSegments[segmentIndex] = segment
                    val lastPathComponent = ParserUtils.lastPathComponent(uri)
                    val newUri = lastPathComponent + delim + "sa=1&eid=${streamItem.uuid}&idx=$segmentIndex"
                    properties["URI"] = newUri
                    _processedLines.add(
                        M3u8ParserUtils.buildExtKeyLine(properties)
                    )
                    return true
                } ?: run {
                    throw IllegalArgumentException("x-key missing uri")
                }
            } else {
                _processedLines.add(line)
                return false
            }
        } else {
            Logger.d("Unrecognized X-KEY line: $line")
            _processedLines.add(line)
            return false
        }
    }

    /**
     * processSegmentTag reads first as the offset and second as the length.
     */
    fun processByteRange(line: String): Pair<Int, Int> {
        return M3u8ParserUtils.parseByteRangeLine(line)
    }

    /**
     * When localFilePath is null, nothing is written and localFileSize is set to 0. If the
     * coroutine stops, writing ends early and the size covers only the lines written.
     */
    private suspend fun writeOutputToFile() {
        var fileSize = 0L
        streamItem.localFilePath?.let {
            PlayAssureDiskUtils.getSinkForFile(it).use { sink ->
                for (outLine in outputLines) {
                    if (!currentCoroutineContext().isActive)
                        break
                    sink.writeUtf8(outLine + "\n")
                    // Counts the UTF-8 bytes written, with the newline.
                    fileSize += outLine.utf8Size() + 1
                }
                sink.flush()
            }
        }
        streamItem.localFileSize = fileSize
    }
}
