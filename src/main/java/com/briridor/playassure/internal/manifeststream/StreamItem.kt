package com.briridor.playassure.internal.manifeststream

import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemProcessingStatus
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.common.utility.Logger
import com.briridor.playassure.internal.utility.PlayAssureDiskUtils
import com.briridor.playassure.proxy.MirroredSource
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Buffer
import okio.BufferedSource
import okio.Source
import okio.buffer

/**
 * StreamItem represents a manifest or sub-manifest.
 *
 * A StreamItem always has a source URL, a type and a manifest type, where the type specifies which kind of StreamItem
 * it is, and the manifesttype describes which type of manifest it is (or otherwise references).
 *
 * StreamItems can have local content (e.g. sub-manifests), or may have state and content that their sub-classes
 * generate.
 */
open class StreamItem(sourceUrl: String, type: StreamItemType, manifestType: ManifestType) {

    //secondary constructor, just a source url
    constructor(sourceUrl: String) : this(sourceUrl, StreamItemType.MainManifest, ManifestType.ManifestTypeMaster)


    val sourceUrl: String = sourceUrl

    val type: StreamItemType = type
    open val manifestType: ManifestType = manifestType

    /**
     * Random per instance, and part of the local file name, so each instance gets its own file.
     */
    open val uuid: String = UUID.randomUUID().toString()

    //Cache instanceId
    var cacheInstanceId: String? = null

    var lastCacheHit: Long = -1

    @get:Synchronized
    @set:Synchronized
    var processingStatus: StreamItemProcessingStatus = StreamItemProcessingStatus.Continuing

    var processingStarted: Long = -1

    var downloaded = false

    var skipDownloads = false

    // backing value for localFilePath
    protected var _localFilePath: String? = null

    var localFileSize: Long = -1


    // attributes of this item
    var attributes: Map<String, String> = emptyMap()

    /**
     * Segment array to store all of the segments for this stream item
     */
    open val segments: MutableList<SegmentInfo> = ArrayList()

    /**
     * Segment map to store the segments that are used for encryption keys for this stream item
     */
    open val encryptionSegments: MutableMap<Int, SegmentInfo> = LinkedHashMap()

    /**
     * Segment map to store the segments that are used for media initialization for this stream item
     */
    open val mediaInitializationSegments: MutableMap<Int, SegmentInfo> = LinkedHashMap()

    open val localFilePath: String?
        get() {
            if (_localFilePath == null) {
                 // The path is built once, on first read, from the cacheInstanceId, manifestType
                 // and uuid at that moment, e.g. "<cacheInstanceId>/BR-<uuid>.m3u8" for a bitrate
                 // manifest; later changes to them do not move it.

                // file name is cacheInstanceId/manifestTypePrefix-uuid.m3u8
                _localFilePath = "$cacheInstanceId/${manifestTypePrefix(this.manifestType)}-$uuid.m3u8"
            }

            return _localFilePath
        }

    val cachedLocally: Boolean
        get() {
            localFilePath?.let {
                return PlayAssureDiskUtils.fileExists(it)
            } ?: run {
                return false
            }
        }

    var basePath: String = ""

    var encryptionKeyHash: String? = null

    // The first date that this content was requested for storage in the proxy.
    var firstRequestedDate: Long = -1

    // Returns the manifest represented by the StreamItem.
    open val manifestLines: List<String>
        get() {
            return emptyList()
        }

    // MirroredSource of the manifest, used first for the content buffer when set.
    var mirroredSource: MirroredSource? = null
    var passThrough = false
    var passThroughSource: Source? = null

    /**
     * Source precedence is mirrored, then pass-through, then the local file. A missing path or
     * file yields an empty Buffer rather than an error.
     */
    open val contentBuffer: BufferedSource
        get() {
            mirroredSource?.let {
                Logger.v("MirroredSource content buffer used for URL: $sourceUrl.")
                return it.original().buffer()
            }

            passThroughSource?.let {
                Logger.v("Pass Through Source content buffer used for URL: $sourceUrl.")
                return it.buffer()
            }

            localFilePath?.let {
                var result: BufferedSource
                if (PlayAssureDiskUtils.fileExists(it)) {
                    result = PlayAssureDiskUtils.getSourceForFile(it)
                } else {
                    Logger.e("File ${localFilePath} does not exist. Returning empty BufferedSource for content buffer.")
                    result = Buffer()
                }
                return result
            }

            Logger.e("Local file path not set for $sourceUrl. Returning empty BufferedSource for content buffer.")
            return Buffer()
        }

    open var contentExpectedSize: Long = -1
        get() {
            // With no mirrored or pass-through source, the size comes from disk. A zero-byte file
            // is returned but not stored, so the next read checks the disk again.
            if (mirroredSource == null && passThroughSource == null) {
                if (localFileSize == -1L) {
                    localFilePath?.let {
                        val byteCount = PlayAssureDiskUtils.fileSize(it)
                        //only capture the files len if its more than 0
                        if (byteCount > 0) {
                            localFileSize = byteCount
                        }
                        return byteCount //return even if its 0 its the size of the file at that point in time
                    }
                }
                return localFileSize
            }
            // With a mirrored or pass-through source, the value set on this property is returned
            // as is.
            return field
        }

    @get:Synchronized
    val processingComplete: Boolean
        get() {
            // Either full-download status counts as complete; every other status does not.
            return processingStatus == StreamItemProcessingStatus.AllSegmentsDownloaded ||
                    processingStatus == StreamItemProcessingStatus.AllSegmentsWithSomeAlternativeSegmentsDownloaded
        }

    @get:Synchronized
    val shouldContinueLookaheadProcessing: Boolean
        get() {
                return processingStatus == StreamItemProcessingStatus.Continuing
        }

    // use this to remove the cache contents - not used for a StreamItem
    open fun removeCacheContents(): Long {
        // The base class always throws; only subclasses may remove content.
        throw IllegalStateException("StreamItems should never be removed.")
    }


    // read in the contents from the input stream, save them to disk, and set localFileSize
    // to the size of the read content.
    open suspend fun processAndSave(input: Source, expectedSize: Long): Long {
        // Writes are serialized per manifest kind (bitrate, audio, everything else), so two items
        // of the same kind never write at once, while a bitrate and an audio item can.
        getMutex(this).withLock {
            localFileSize = localFilePath?.let {
                if (!PlayAssureDiskUtils.fileExists(it)) {
                    var bytesWritten: Long = 0
                    var success: Boolean = false
                    val buffer = Buffer()

                    PlayAssureDiskUtils.getSinkForFile(it).use { output ->
                        while (kotlin.coroutines.coroutineContext.isActive) {
                            val numBytes = input.read(buffer, 8192)

                            if (numBytes == -1L) {
                                success = true
                                break
                            }

                            output.write(buffer, numBytes)
                            output.flush()

                            bytesWritten += numBytes
                        }

                        // test if output stream has completed writing
                        if (!success) {
                            throw IOException("Cancelled")
                        }
                    }
                    bytesWritten
                } else {
                    // An existing file is not rewritten; its size comes from contentExpectedSize,
                    // which reads it from disk while no mirrored or pass-through source is set and
                    // localFileSize is still -1.
                    Logger.w("processAndSave found segment already written to disk $it of size $contentExpectedSize")
                    contentExpectedSize  //return the expected size for the calling code to save in this instance.
                }

            } ?: run {
                0L
            }

            // A non-empty result that differs from expectedSize is discarded, e.g. 600 of 1000
            // bytes deletes the file and returns 0. A zero-byte result skips this check.
            if (localFileSize > 0 && localFileSize != expectedSize) {
                Logger.w("Download did not complete succesfully for segment: ${this.sourceUrl.hashCode()}, expected size: $expectedSize, downloaded: $localFileSize ")
                localFilePath?.let {
                    PlayAssureDiskUtils.deleteFile(it)
                }
                localFileSize = 0L
            } else {
                Logger.d("Downloaded content ${this.sourceUrl.hashCode()} with size $expectedSize")
            }
        }

        return localFileSize
    }

    companion object {
        // Mutexes that keep disk writes for the same kind of manifest from running concurrently.
        private val videoDiskWriteMutex = Mutex()
        private val audioDiskWriteMutex = Mutex()
        private val otherDiskWriteMutex = Mutex()

        private fun getMutex(streamItem: StreamItem): Mutex {
            if (streamItem.manifestType == ManifestType.ManifestTypeBitrate) {
                return videoDiskWriteMutex
            }
            if (streamItem.manifestType == ManifestType.ManifestTypeAudio) return audioDiskWriteMutex
            return otherDiskWriteMutex
        }

        fun manifestTypePrefix(manifestType: ManifestType) : String {
            // The when is exhaustive with no else, so a new ManifestType needs its own prefix here
            // or this stops compiling.
            return when (manifestType) {
                    ManifestType.ManifestTypeMaster -> "Master"
                    ManifestType.ManifestTypeBitrate -> "BR"
                    ManifestType.ManifestTypeApplication -> "Application"
                    ManifestType.ManifestTypeAudio -> "AU"
                    ManifestType.ManifestTypeCC -> "CC"
                    ManifestType.HlsManifestTypeIframe -> "IF"
                }
        }
    }

}
