/*
 * Reads an HLS master manifest line by line, builds a local copy of it, and emits a StreamItem for
 * each audio entry, subtitle or caption entry, video variant and inline playlist it finds. parse
 * runs the loop and sends each line, by its tag, to a handler. Each handler appends text to the
 * shared output list and may emit on streamItemFlow. Relative URIs are resolved by normalizeURI
 * against baseURL, which media entries keep moving, so the order of entries matters. After the
 * loop, and unless cancelled, the collected lines are written to streamItem.localFilePath, the
 * byte count is stored, and the source item itself is emitted.
 */
package com.briridor.playassure.internal.hlsparser

import com.briridor.common.internal.hlsparser.M3u8ParserUtils
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.utility.Logger
import com.briridor.playassure.internal.manifeststream.HlsAudioStreamItem
import com.briridor.playassure.internal.manifeststream.HlsInlineVideoStreamItem
import com.briridor.playassure.internal.manifeststream.HlsVideoStreamItem
import com.briridor.playassure.internal.manifeststream.StreamItem
import com.briridor.playassure.internal.manifeststream.SubtitleStreamItem
import com.briridor.playassure.internal.utility.PlayAssureDiskUtils
import java.net.MalformedURLException
import java.net.URI
import kotlin.coroutines.coroutineContext
import kotlin.io.use
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import okio.BufferedSource
import okio.utf8Size

internal class HLSStreamParser(private val data: BufferedSource, private val streamItem: StreamItem) {

    /**
     * Set from the source URL's parent at construction, then replaced by each media entry that has
     * a URI.
     */
    var baseURL: String = ""

    /**
     * Only collects error messages from failed inline playlist parses.
     */
    private var _parseErrors = mutableListOf<String>()

    /**
     * With no replay and no buffer, emit suspends until every current subscriber takes the item,
     * so a slow collector pauses parsing and a late collector misses earlier items.
     */
    private val _streamItemFlow =  MutableSharedFlow<StreamItem>()
    val streamItemFlow: SharedFlow<StreamItem> = _streamItemFlow

    /**
     * Order here is the order of lines in the written file.
     */
    private val _outputLines = mutableListOf<String>()
    val outputLines: List<String> = _outputLines

    init {
        try {
            // A malformed source URL makes construction fail with IllegalArgumentException.
            baseURL = ParserUtils.removeLastPathComponent(streamItem.sourceUrl)
        } catch (e: MalformedURLException) {
            throw IllegalArgumentException("Invalid remote path")
        }
    }

    /**
     * Success requires reading to end of input with no caught exception and no cancellation.
     * Otherwise errorMessage holds the exception's message, for example "Inline playlist parse
     * failed".
     */
    suspend fun parse(): ParserResultState {
        var parseSuccess = false

        var errorMessage = ""
        try {
            while (coroutineContext.isActive) {
                // readUtf8Line returns null at end of input and strips the line terminator.
                val line = data.readUtf8Line() ?: break
                when {
                    // The same source is passed on, so the child parser reads the lines that
                    // follow from it.
                    line.startsWith("#EXT-X-PLAYLIST-TYPE") -> parsePlaylist(line, data)
                    line.startsWith("#EXT-X-MEDIA") -> parseMedia(line)
                    line.startsWith("#EXT-X-STREAM-INF") -> parseMultiStream(line, data)
                    line.startsWith("#EXT-X-I-FRAME-STREAM-INF") -> {} // I-frame streams are skipped
                    else -> parseDefault(line)
                }
            }
            // A cancelled parse stopped early, so it is no success.
            parseSuccess = coroutineContext.isActive
        } catch (ex: IllegalStateException) {
            // Only these two exception types are caught here; any other exception leaves parse.
            Logger.e("Issue in parser ${ex.message}")
            errorMessage = ex.message.toString()
        }catch (ex: IllegalArgumentException){
            Logger.e("Issue in parser ${ex.message}")
            errorMessage = ex.message.toString()
        }

        //Don't write the file if parsing was interrupted
        if (coroutineContext.isActive) {
            writeOutputToFile()
        }

        //Emit the stream item once parsing has finished
        _streamItemFlow.emit(streamItem)

        return ParserResultState(parseSuccess, errorMessage)
    }

    /**
     * We just write the line in cases where it doesn't need to be modified
     * @param line
     */
    fun parseDefault(line: String) {
        writeOutputLine(line)
    }

    /**
     * Parses a media line, handing subtitle, caption and audio entries to parseGroupID
     */
    suspend fun parseMedia(line: String) {
        when {
            // Subtitle and closed-caption entries both become ManifestTypeCC items.
            line.contains(SUBTITLES).or(line.contains(CCS)) -> parseGroupID(line, ManifestType.ManifestTypeCC)
            line.contains(AUDIO) -> parseGroupID(line, ManifestType.ManifestTypeAudio)
            else -> parseDefault(line)
        }
    }

    /**
     * A missing group-id is only logged. A missing uri copies the line unchanged. A missing name
     * throws and ends parsing.
     */
    suspend fun parseGroupID(line: String, manifestType: ManifestType): Unit =
            run {
                val infMap = M3u8ParserUtils.parseMediaInfLine(line)
                if (!infMap.containsKey("group-id")) {
                    Logger.d("GROUP-ID property is expected")
                }

                val addUri = infMap["uri"]?.let { normalizeURI(it) }
                        ?: return@run  writeOutputLine(line)
                // Changes the shared base, so later '/'-relative URIs resolve against this entry's
                // location.
                baseURL = ParserUtils.removeLastPathComponent(addUri)

                // Spaces and slashes are removed, so "Main / EN" becomes "MainEN". The result is
                // only used in the log below.
                val streamName = (infMap["name"]
                        ?: throw IllegalArgumentException("MediaInf missing name")).replace(" ", "").replace("/", "")

                val mediaType = if (manifestType === ManifestType.ManifestTypeAudio) "audio" else "cc"
                Logger.d("Parsing HLS $mediaType with name $streamName")

                // The item's manifestLines take the place of the original line in the output.
                when (manifestType) {
                    ManifestType.ManifestTypeAudio ->
                        HlsAudioStreamItem(addUri, infMap, baseURL).also {
                            _streamItemFlow.emit(it)
                            writeStreamItemLine(it)
                        }

                    ManifestType.ManifestTypeCC ->
                        SubtitleStreamItem(addUri, infMap, baseURL).also {
                            _streamItemFlow.emit(it)
                            writeStreamItemLine(it)
                        }
                    else -> Logger.w("unhandled manifest type in parseGroupId")
                }
            }

    private suspend fun parsePlaylist(line: String, source: BufferedSource) {
        val videoStreamItem = HlsInlineVideoStreamItem(
                ParserUtils.removeLastPathComponent(streamItem.sourceUrl), baseURL)

        //Create the sub-parser, parse and emit
        val childParser = PlaylistParser(source, videoStreamItem)
        val result = childParser.parse()

        // On failure nothing is emitted or written, and the exception below is caught by parse.
        if (result.success) {
            _streamItemFlow.emit(videoStreamItem)

            //Add output lines to current parser
            writeOutputLine(line)
            // The playlist-type line goes first, then every line the child produced.
            _outputLines.addAll(childParser.outputLines)
        } else {
            _parseErrors.add(result.errorMessage)
            throw IllegalStateException("Inline playlist parse failed")
        }
    }

    private suspend fun parseMultiStream(line: String, source: BufferedSource) {
        val streamInf = M3u8ParserUtils.parseStreamInfLine(line)
        // The URI line after STREAM-INF is consumed here, so the main loop never copies it as is.
        val variantLine = source.readUtf8Line()
        if (variantLine != null) {
            val variantUri = normalizeURI(variantLine)
            // Kept in a local value, not the property, so video variants never change the baseURL
            // used for later entries.
            val variantBaseUrl = ParserUtils.removeLastPathComponent(variantUri)

            HlsVideoStreamItem(variantUri, variantLine, streamInf, variantBaseUrl).also {
                _streamItemFlow.emit(it)
                writeStreamItemLine(it)
            }
        } else {
            throw IllegalStateException("Video stream with invalid manifest uri")
        }
        //Blank line after the stream entry
        writeOutputLine("")
    }

    /**
     * When creating URIs with an encoded string some characters may need to be converted
     * before can construct the URI
     */
    fun normalizeURI(uri: String): String {
        var testURI = uri
        if (!testURI.startsWith("http")) {
            val referenceString = if (testURI[0] == '/') baseURL else streamItem.sourceUrl
            val uBaseURL = URI(referenceString)
            val baseString = if (uBaseURL.port != 80 && uBaseURL.port > 0)
                uBaseURL.scheme + "://" + uBaseURL.host + ":" + uBaseURL.port + uBaseURL.path
            else
                uBaseURL.scheme + "://" + uBaseURL.host + uBaseURL.path
            testURI = URI.create(baseString).resolve(testURI).toString()
        } else {
            try {
                // Test URI can be created without error, no changes needed
                URI.create(testURI)
            } catch (e: IllegalArgumentException) {
                // For absolute URIs only curly braces are percent-encoded; any other invalid
                // character still fails below.
                val pattern = "\\}"
                val secondPattern = "\\{"
                try {
                    testURI = testURI.replace(secondPattern.toRegex(), "%7B")
                    testURI = testURI.replace(pattern.toRegex(), "%7D")

                    //Additional create here to catch subsequent errors
                    URI.create(testURI)

                } catch (exception: IllegalArgumentException) {
                    // Re-thrown with a fixed message, which parse reports as its errorMessage.
                    throw IllegalArgumentException("URI cannot be parsed")
                }
            }
        }
        return testURI
    }

    private fun writeStreamItemLine(item: StreamItem){
        _outputLines.addAll(item.manifestLines)
    }

    private fun writeOutputLine(line: String) {
        _outputLines.add(line)
    }

    private suspend fun writeOutputToFile(){
        // Stays 0 when there is no localFilePath. On cancellation it counts only the lines already
        // written.
        var fileSize = 0L
        streamItem.localFilePath?.let { filePath ->
            PlayAssureDiskUtils.getSinkForFile(filePath).use { sink ->
                for (line in outputLines) {
                    if (!coroutineContext.isActive) {
                        break
                    }
                    //Have to account for the removal of \n in line read from bufferedsource.readUtf8Line
                    sink.writeUtf8("$line\n")
                    // Counts UTF-8 bytes plus the stripped newline, e.g. "#EXTM3U" adds 8.
                    fileSize += line.utf8Size() + 1
                }
                // Flushed before use closes the sink.
                sink.flush()
            }
        }
        // Assigned even when no file was written.
        streamItem.localFileSize = fileSize
    }

    companion object {
        /**
         * These are matched with contains, so they can appear anywhere in a media line.
         */
        private const val SUBTITLES = "TYPE=SUBTITLES"
        private const val CCS = "TYPE=CLOSED-CAPTIONS"
        private const val AUDIO = "TYPE=AUDIO"
    }

}
