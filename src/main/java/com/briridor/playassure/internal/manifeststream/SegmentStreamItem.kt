package com.briridor.playassure.internal.manifeststream

import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.playassure.internal.utility.PlayAssureDiskUtils

/**
 * SegmentStreamItem represents one segment of a parent stream: a media segment, a media
 * initialization section or an encryption key.
 *
 * Its local file is named after the cache instance, the parent stream and the segment's kind and
 * index, so every item made for the same segment shares one file, and a new item for a segment
 * already on disk is cached locally.
 *
 * @param segmentInfo the segment within the parent stream
 * @param manifestType the manifest type of the parent stream
 * @param parent the parent stream, if known
 * @param cacheInstanceId the instance id of the cache holding the file
 */
class SegmentStreamItem(
    segmentInfo: SegmentInfo,
    manifestType: ManifestType,
    private val parent: ParentStreamItem?,
    cacheInstanceId: String
) : StreamItem(
    segmentInfo.segmentUrl,
    if (segmentInfo.encryption) StreamItemType.EncryptionSegment else StreamItemType.Segment,
    manifestType
) {
    /**
     * The uuid of the parent stream, empty without a parent.
     */
    val parentID: String = parent?.uuid ?: ""

    val index: Int = segmentInfo.index
    val video: Boolean = segmentInfo.video
    val encryptionKey: Boolean = segmentInfo.encryption
    val mediaInitializationSection: Boolean = segmentInfo.mediaInitializationSection
    val byteRangeStart: Int = segmentInfo.byteRangeStart
    val byteRangeLength: Int = segmentInfo.byteRangeLength

    /**
     * True when the segment is a byte range of a larger resource.
     */
    val singleSegment: Boolean = byteRangeStart >= 0 && byteRangeLength > 0

    /**
     * The bitrate of the parent video stream, 0 for other streams.
     */
    val bitrate: Long
        get() = (parent as? VideoStreamBase)?.bitRate ?: 0L

    /**
     * The normalized bitrate of the parent video stream, 0 for other streams.
     */
    val normalizedVideoStreamBitrate: Long
        get() = (parent as? VideoStreamBase)?.normalizedBitrate ?: 0L

    // Without a parent, the segment URL stands in for the parent's uuid.
    private val fileOwner: String = parent?.uuid ?: "url${Integer.toHexString(segmentInfo.segmentUrl.hashCode())}"

    init {
        this.cacheInstanceId = cacheInstanceId
        this.encryptionKeyHash = parent?.encryptionKeyHash
    }

    /**
     * For example "<cacheInstanceId>/BR-<parent uuid>-seg-12" for the 12th segment of a video
     * stream; "init" and "key" name initialization sections and encryption keys.
     */
    override val localFilePath: String?
        get() {
            if (_localFilePath == null) {
                val kind = when {
                    encryptionKey -> "key"
                    mediaInitializationSection -> "init"
                    else -> "seg"
                }
                _localFilePath = "$cacheInstanceId/${manifestTypePrefix(manifestType)}-$fileOwner-$kind-$index"
            }
            return _localFilePath
        }

    /**
     * Deletes the local file of this segment.
     * @return the number of bytes freed, 0 if there was no file to delete
     */
    override fun removeCacheContents(): Long {
        val path = localFilePath ?: return 0L
        if (!PlayAssureDiskUtils.fileExists(path)) return 0L
        val size = PlayAssureDiskUtils.fileSize(path)
        if (!PlayAssureDiskUtils.deleteFile(path)) return 0L
        downloaded = false
        localFileSize = -1
        return size
    }

    override fun toString(): String {
        return "SegmentStreamItem(index: $index, parent: $parentID, bitrate: $bitrate, sourceUrl: $sourceUrl)"
    }
}
