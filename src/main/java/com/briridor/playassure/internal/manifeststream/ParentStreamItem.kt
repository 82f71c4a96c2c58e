/*
 * Tracks a stream item backed by a playlist: processAndSave parses the playlist with
 * PlaylistParser, then each downloaded segment is reported through incrementSegmentCount, which
 * counts it once under the mutex. The status moves to AllSegmentsDownloaded when the count reaches
 * the segment total. After the download ends, finalizeSegmentCount settles the status when not
 * every segment was counted, using alternative segments and the look-ahead setting.
 */
package com.briridor.playassure.internal.manifeststream

import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemProcessingStatus
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.common.utility.Logger
import com.briridor.playassure.PlayAssureConfigImpl
import com.briridor.playassure.internal.hlsparser.PlaylistParser
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Source
import okio.buffer

open class ParentStreamItem(
    sourceUrl: String,
    type: StreamItemType,
    manifestType: ManifestType,
    attributes: Map<String, String> = mapOf(),
    basePathUrl: String,
) : StreamItem(sourceUrl, type, manifestType) {
    open val name = ""
    open val localFileHint = ""

    var downloadCount = 0
    var totalWebServerRequestCount = 0
    var uniqueWebServerRequestCount = 0

    val mutex: Mutex = Mutex()

    init {
        this.attributes = attributes
        this.basePath = basePathUrl
    }

    /**
     * Returns localFileSize when the parse succeeds and 0 when it fails.
     */
    override suspend fun processAndSave(input: Source, expectedSize: Long): Long {
        val result = PlaylistParser(input.buffer(), this).parse()

        return when {
            result.success -> {
                localFileSize
            }

            else -> {
                0L
            }
        }
    }

    /**
     * segmentIndex is 1-based, so index 3 updates segments[2]. A nonzero fileSize marks a segment
     * as already counted, so a repeated report does not raise downloadCount twice. The mutex
     * serializes concurrent reports so the count and sizes stay in step.
     */
    internal suspend fun incrementSegmentCount(config : PlayAssureConfigImpl, segmentIndex: Int, forVideoCache: Boolean, bytes: Long) = mutex.withLock {
        if (segments[segmentIndex - 1].fileSize != 0L){
            // Duplicate segment
            if (config.playAssureLoggingEnabled){
                Logger.v("Skipped incrementing download count for segment ${segments[segmentIndex -1].segmentUrl}. Already counted with filesize of ${segments[segmentIndex -1].fileSize}.")
            }
        } else {
            downloadCount++
            if (forVideoCache) {
                config.lookAheadSegmentDownloadCount += 1
            }
            segments[segmentIndex - 1].fileSize = bytes
            // Increment segments cached
            if (segments[segmentIndex - 1].video)
                config.updateSegmentsCached(segmentIndex - 1)

            // Only the report that makes the count equal the total changes the status. For
            // example, with 10 segments it is the 10th distinct segment.
            if (segments.size == downloadCount) {
                processingStatus = StreamItemProcessingStatus.AllSegmentsDownloaded
                if (this is VideoStreamBase) {
                    config.bitrateProgress(this)
                } else {
                    config.otherProgress()
                }
            }
        }
    }

    /**
     * Once the download completes, make sure the number of downloaded segments matches that expected.
     */
    fun finalizeSegmentCount(config : PlayAssureConfigImpl, alternativeSegmentsDownloaded: Int) {
        if (segments.size == downloadCount) {
            // this is done through incrementSegmentCount
            if (!(this.processingComplete)) {
                Logger.v("Processing should be complete for $this!")
            }
        } else {
            if (alternativeSegmentsDownloaded > 0) {
                // With 10 segments, 7 counted and 3 alternatives, 10 >= 10 gives
                // AllSegmentsWithSomeAlternativeSegmentsDownloaded. With 2 alternatives, 9 < 10
                // gives SegmentLookaheadTerminated.
                if (downloadCount + alternativeSegmentsDownloaded >= segments.size) {
                    processingStatus = StreamItemProcessingStatus.AllSegmentsWithSomeAlternativeSegmentsDownloaded
                } else {
                    processingStatus = StreamItemProcessingStatus.SegmentLookaheadTerminated
                }
            } else {
                // With no alternatives, the status changes only when lookAheadBehindPlayer is set.
                // Otherwise it is left as it was.
                if (config.lookAheadBehindPlayer) {
                    processingStatus = StreamItemProcessingStatus.SegmentLookaheadTerminated
                }
            }
        }
    }
}
