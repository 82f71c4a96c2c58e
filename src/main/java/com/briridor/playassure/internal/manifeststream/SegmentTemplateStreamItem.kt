package com.briridor.playassure.internal.manifeststream

import com.briridor.common.internal.dashparser.UrlTemplate
import com.briridor.common.manifeststream.ManifestType
import com.briridor.playassure.internal.dashparser.DashRepresentation
import com.briridor.playassure.internal.dashparser.PlayAssureSegmentTemplate

/**
 * A representation whose segments are given by a DASH SegmentTemplate.
 *
 * @param basePathUrl the base path the segment URLs resolve against
 * @param sourceUrl the source of the representation
 * @param template the media segment template
 * @param initialization the initialization segment template, if any
 */
internal open class SegmentTemplateStreamItem(basePathUrl: String,
                                              manifestType: ManifestType,
                                              attributes: Map<String,String>,
                                              sourceUrl: String,
                                              val template: UrlTemplate,
                                              val initialization: UrlTemplate?) : SegmentBaseStreamItem(basePathUrl, manifestType, attributes, sourceUrl) {
    constructor(copy: SegmentTemplateStreamItem) :
            this(
                copy.basePath,
                copy.manifestType,
                copy.attributes.toMap(),
                copy.sourceUrl,
                copy.template,
                copy.initialization) {   internalCopy(copy)}

    /**
     * Expands the template into segments and the initialization segment, numbered from 1. Without
     * a timeline the period duration fixes the segment count.
     */
    override fun populateSegments(representation: DashRepresentation, periodDuration: Long) {
        PlayAssureSegmentTemplate(
            manifestType,
            basePath,
            template,
            initialization,
            timeline,
            startNumber,
            duration,
            timescale,
            mediaInitializationSegments,
            segments
        ).populateSegments(representation, periodDuration)
    }
}
