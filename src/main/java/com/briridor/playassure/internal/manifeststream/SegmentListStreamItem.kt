/*
 * A DASH stream item variant whose populateSegments adds nothing, leaving segments as they are,
 * unlike the base class, which adds one segment at basePath. Its copy constructor follows the base
 * one and rebuilds from constructor inputs, then copies uuid and timing fields.
 */
package com.briridor.playassure.internal.manifeststream

import com.briridor.common.manifeststream.ManifestType
import com.briridor.playassure.internal.dashparser.DashRepresentation

internal open class SegmentListStreamItem(basePathUrl: String,
                                manifestType: ManifestType,
                                attributes: Map<String,String>,
                                sourceUrl: String) : SegmentBaseStreamItem(basePathUrl, manifestType, attributes, sourceUrl) {
    constructor(copy: SegmentListStreamItem) :
            this(
                copy.basePath,
                copy.manifestType,
                copy.attributes.toMap(),
                copy.sourceUrl) {   internalCopy(copy)}

    override fun populateSegments(representation: DashRepresentation, periodDuration: Long) {
        // Do nothing
    }
}
