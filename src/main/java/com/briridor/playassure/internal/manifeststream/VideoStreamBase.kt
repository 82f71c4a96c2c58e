package com.briridor.playassure.internal.manifeststream

import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.common.utility.Logger
import java.text.DateFormat

/**
 * Base class for manifest entries that represent playable video streams.
 *
 * Constructor
 * @param sourceUrl the source manifest
 * @param bitrateManifest the bitrate manifest
 * @param attributes an attribute map
 * @param basePathURL the base URL
 */
abstract class VideoStreamBase constructor(sourceUrl: String, internal val bitrateManifest: String, attributes: Map<String, String>, basePathURL: String) : ParentStreamItem(sourceUrl, StreamItemType.SubManifest, ManifestType.ManifestTypeBitrate, attributes, basePathURL) {
    /**
     * Returns the bitrate of this stream.
     */
    val bitRate: Long by lazy { resolveBitrate() }

    /**
     * Returns the codecs of this stream
     */
    val codecs: String by lazy { resolveCodecs() }

    /**
     * Returns the resolution of this stream.
     */
    val resolution: String by lazy { resolveResolution() }



    /**
     * Returns the bitrate used to perform statistical normalization
     * @return the bitrate for normalization
     */
    val normalizedBitrate: Long
        get() {
            // When a sibling is set, both streams normalize against the sibling's bitrate, so
            // their statistics stay comparable.
            if (siblingVideoStreamForSegments != null) {
                return siblingVideoStreamForSegments!!.bitRate
            }

            return bitRate
        }


    /**
     * Returns the set of segments. When a sibling video stream is set, its segments
     * are shared.
     * @return the set of segments
     */
    override val segments: MutableList<SegmentInfo> get() {
        // Segment lists are never merged. With a sibling set, only the sibling's list is used and
        // this stream's own list is ignored.
        return this.siblingVideoStreamForSegments?.segments
            ?: return super.segments
    }

    /**
     * Whether this stream controls the segments shared with its sibling.
     */
    open var controllingVideoStreamForSegments: Boolean = false

    /**
     * The sibling video stream that segment information is shared with.
     */
    var siblingVideoStreamForSegments: VideoStreamBase? = null

    /**
     * The average length of the segments used in the manifest.
     * @return segment length
     */
    var segmentDuration: Int = 0
        get() {
            // While a sibling is set, the sibling owns the duration and the local field is left
            // stale.
            siblingVideoStreamForSegments?.let {
                return it.segmentDuration
            }
            return field
        }
        set(value) {
            // Writes go to the sibling when one is set, so the local field keeps its old value
            // until the sibling is cleared.
            siblingVideoStreamForSegments?.let {
                it.segmentDuration = value
            } ?: run {
                field = value
            }
        }

    /**
     * Called when we receive a proxy request that falls within the range of this stream.
     * This method increments the unique and total web server request counts and the
     * request count of the given segment.
     */
    @Synchronized
    open fun incrementProxyRequestCount(segmentIndex: Int) {
        // segmentIndex is 1-based. Index 0 or one past the list size throws. A segment's first
        // request is what counts as unique.
        if (segments[segmentIndex - 1].webServerRequests == 0) {

            uniqueWebServerRequestCount = uniqueWebServerRequestCount + 1
            // This only logs. The counts are still incremented.
            if (uniqueWebServerRequestCount > segments.size) {
                Logger.w("Exceeded possible number of unique web server requests!")
            }
        }
        totalWebServerRequestCount = totalWebServerRequestCount + 1

        val segment = segments[segmentIndex - 1]
        segment.webServerRequests = segment.webServerRequests + 1
    }



    override fun toString(): String {
        // This forces the lazy bitRate and codecs, so it calls the abstract resolvers.
        return javaClass.simpleName + " Bitrate: " + bitRate + " Codecs: " + codecs + " sourceUrl: " + sourceUrl + " Requested: " + DateFormat.getDateInstance().format(firstRequestedDate)
    }






    /**
     * Whether this stream is currently throttled. The status is shared with the sibling
     * video stream when one is set.
     */
    var currentlyThrottled: Boolean
        get() = if(siblingVideoStreamForSegments != null) siblingVideoStreamForSegments!!.currentlyThrottled else _currentlyThrottled
        set(value) {
            // Throttle state lives on the sibling when one is set, so both streams see the same
            // value.
            if(siblingVideoStreamForSegments != null)
                siblingVideoStreamForSegments!!._currentlyThrottled = value
            else
                _currentlyThrottled = value
        }

    abstract fun resolveBitrate(): Long
    private var _currentlyThrottled = false
    abstract fun resolveCodecs(): String
    abstract fun resolveResolution(): String
}
