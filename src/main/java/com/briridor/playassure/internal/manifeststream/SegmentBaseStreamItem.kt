/*
 * Represents a DASH representation as a stream item. Its name and language come from manifest
 * attributes, and it holds segment timing in timeline, startNumber, duration and timescale. uuid
 * and manifestType can be overridden after construction and otherwise fall back to the superclass
 * values. The copy constructor rebuilds an item from the source's constructor inputs, then copies
 * uuid and timing through internalCopy.
 */
package com.briridor.playassure.internal.manifeststream

import com.briridor.common.internal.dashparser.SegmentTimelineElement
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.exoplayer.com.google.android.exoplayer2.C
import com.briridor.playassure.internal.dashparser.DashRepresentation

open class SegmentBaseStreamItem(basePathUrl: String,
                                        manifestType: ManifestType,
                                        attributes: Map<String,String>,
                                        sourceUrl: String) : ParentStreamItem(sourceUrl, StreamItemType.DASHRepresentation, manifestType, attributes, basePathUrl) {
    /**
     * Uses the id attribute first, then bandwidth, then an empty string.
     */
    override val name: String = attributes["id"] ?: attributes["bandwidth"] ?: ""
    val language = attributes["lang"] ?: "Unknown"

    private var _uuid:String? = null
    private var _manifestType: ManifestType? = null
    override val uuid: String
        get() = _uuid ?: super.uuid

    override val manifestType: ManifestType
        get() = _manifestType ?: super.manifestType

    fun updateUuid(uuid: String) { _uuid = uuid}
    fun updateManifestType(manifestType: ManifestType) {_manifestType = manifestType}

    /**
     * The attributes are copied with toMap, so the new item does not share the source's map.
     */
    constructor(copy: SegmentBaseStreamItem) :
            this(
                copy.basePath,
                copy.manifestType,
                copy.attributes.toMap(),
                copy.sourceUrl) {   internalCopy(copy)}

    internal fun internalCopy(copy: SegmentBaseStreamItem) {
        // Reads the resolved getter, so the copy keeps a uuid even if the source never called
        // updateUuid.
        this._uuid = copy.uuid
        // Copies the timeline into a new list, so later changes to one item do not reach the
        // other.
        this.timeline = copy.timeline?.toMutableList()
        this.startNumber = copy.startNumber
        this.duration = copy.duration
        this.timescale = copy.timescale
    }

    var timeline: List<SegmentTimelineElement>? = null
    var startNumber:Long = 1
    // Unset time marker
    var duration:Long = C.TIME_UNSET
    var timescale = 1L

    open fun populateSegments(representation: DashRepresentation, periodDuration: Long) {
        // Adds a single segment with index 1 and basePath as its URL. It is flagged as video only
        // when manifestType is ManifestTypeBitrate.
        segments.add(SegmentInfo(1, basePath , false, manifestType == ManifestType.ManifestTypeBitrate, false))
    }
}
