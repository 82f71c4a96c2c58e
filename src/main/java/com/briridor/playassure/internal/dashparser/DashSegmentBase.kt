package com.briridor.playassure.internal.dashparser

import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.utility.Logger
import com.briridor.playassure.internal.manifeststream.SegmentBaseStreamItem
import com.briridor.playassure.internal.manifeststream.SegmentInfo
import com.briridor.playassure.internal.manifeststream.SegmentListStreamItem
import com.briridor.playassure.internal.manifeststream.SegmentTemplateStreamItem

/**
 * This is the PlayAssure version of DashSegmentBase utilized by parser code
 */
data class DashSegmentBase(
        // Base URL
        var baseUrl: String,
        // Stream item for this segment base.
        var streamItem: SegmentBaseStreamItem? = null,
        // Representation associated with this segment base. Optional, the segment base may be associated
        // with higher level structures
        var representation: DashRepresentation? = null,
        // Parent segment base.  This is here to allow us to find attributes up the chain.
        var parent: DashSegmentBase? = null,
        // If no mime type is given use the parent's
        var mimeType: String? = parent?.mimeType,
        // If no manifest type is given use the parent's
        var manifestType: ManifestType = parent?.manifestType ?: ManifestType.ManifestTypeBitrate,
        var attributes: MutableMap<String, String> = mutableMapOf()) {

    // There are attributes that may be pointed to by children element in this object.  To avoid crawling back up
    // the chain for every attribute find anything that had its value come from the parent.
    init {
        // Inheritance runs only when a parent is given. A root segment base keeps its attributes
        // and stream item as passed.
        parent?.let { parentBase ->
            val allKeys = attributes.keys + parentBase.attributes.keys
            // The child's value wins over the parent's for every key. For example, child {a=1} and
            // parent {a=2, b=3} give {a=1, b=3}. The result is a new map, so later edits here do
            // not touch the map that was passed in.
            attributes = allKeys.associate { it to (attributes[it] ?: parentBase.attributes[it] ?: "") }.toMutableMap()

            // The parent is checked before the grandparent, so the nearer ancestor supplies the
            // stream item. A grandparent list is then appended after the parent's items.
            parentBase.streamItem?.let { copyParentStreamDetails(it) }
            parentBase.parent?.streamItem?.let { copyParentStreamDetails(it) }
        }

    }

    // Copy stream details down.  This is slightly more complex but we need to handle the including of some and overriding others
    // We follow the basic order SegmentTemplate, SegmentList, SegmentBase on overriding.  If the parents seem to be the same but our set
    // is SegmentList or SegmentBase then we are overriding parent items.  We can't have a SegmentTemplate in a SegmentList or SegmentBase so
    // the only case to consider is SegmentList in a SegmentList which simply means we have a list of the parent list items with the child's list
    // items appended.
    private fun copyParentStreamDetails(parentStreamItem: SegmentBaseStreamItem) {
        // Copy rather than share, so changes made through this child cannot alter the ancestor's
        // item.
        if (streamItem == null) {
            // For the type instead of re-using the actual stream item in the parent we want
            // a new copy in case this gets modified further up the chain
            streamItem = when (parentStreamItem) {
                is SegmentTemplateStreamItem -> SegmentTemplateStreamItem(parentStreamItem)
                is SegmentListStreamItem -> SegmentListStreamItem(parentStreamItem)
                else -> SegmentBaseStreamItem(parentStreamItem)
            }
        } else if (streamItem is SegmentListStreamItem && parentStreamItem is SegmentListStreamItem) {
            // both SegmentLists.  We can merge the items we have on list with the items in the next list taking care to update
            // the list indexes with the base plus offset of the first list count.
            streamItem?.run {
                // Entries from the ancestor replace any existing init entries with the same key.
                // The video flag is recomputed as true only for bitrate manifests.
                mediaInitializationSegments.putAll(parentStreamItem.mediaInitializationSegments.mapValues {
                    SegmentInfo(
                            it.value.index,
                            it.value.segmentUrl,
                            it.value.encryption,
                            manifestType == ManifestType.ManifestTypeBitrate,
                            it.value.mediaInitializationSection,
                            it.value.localFileHint,
                            it.value.byteRangeStart,
                            it.value.byteRangeLength)
                })
                // Appended items are renumbered to follow the existing ones. With 3 segments
                // already held, two ancestor segments become indexes 3 and 4.
                val startIndex = this.segments.size
                segments.addAll(parentStreamItem.segments.mapIndexed { index, segment ->
                    SegmentInfo(
                            startIndex + index,
                            segment.segmentUrl,
                            segment.encryption,
                            manifestType == ManifestType.ManifestTypeBitrate,
                            segment.mediaInitializationSection,
                            segment.localFileHint,
                            segment.byteRangeStart,
                            segment.byteRangeLength)
                })
            }
        } else {
            // We have mismatched lists.  This doesn't really make sense but if it happens lets
            // add a warning in an attempt to catch the case for review.
            Logger.w("Child stream item overrides a parent stream item in the dash manifest")
        }
    }
}
