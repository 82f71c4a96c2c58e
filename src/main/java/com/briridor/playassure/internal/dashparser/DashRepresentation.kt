/*
 * Ties a parsed DASH representation to an optional segment stream item. It defaults to a fresh
 * random UUID, the bitrate manifest type and no attributes.
 */
package com.briridor.playassure.internal.dashparser

import com.briridor.common.internal.dashparser.DashRepresentationBase
import com.briridor.common.manifeststream.ManifestType
import com.briridor.playassure.internal.manifeststream.SegmentBaseStreamItem
import java.util.UUID

/**
 * segmentStreamItem is a var and can be set after construction; the other arguments go unchanged
 * to DashRepresentationBase.
 */
class DashRepresentation(var segmentStreamItem: SegmentBaseStreamItem? = null,
                         uuid: String = UUID.randomUUID().toString(),
                         manifestType: ManifestType = ManifestType.ManifestTypeBitrate,
                         attributes: Map<String, String> = emptyMap()) : DashRepresentationBase(uuid, manifestType, attributes)
