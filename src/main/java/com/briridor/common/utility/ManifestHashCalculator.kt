package com.briridor.common.utility

import com.briridor.common.manifeststream.SegmentInfoBase
import java.security.MessageDigest

/**
 * Identifies a manifest's content by its segments, so the same content hashes the same whichever
 * session or URL parameters it was fetched with.
 */
class ManifestHashCalculator {
    /**
     * SHA-256 over each segment URL (in order, one per line) followed by the segment duration,
     * as a lower case hex string.
     */
    fun calculateHashForSegments(segments: List<SegmentInfoBase>, segmentDuration: Int): String {
        val digest = MessageDigest.getInstance("SHA-256")
        for (segment in segments) {
            digest.update(segment.segmentUrl.toByteArray(Charsets.UTF_8))
            digest.update('\n'.code.toByte())
        }
        digest.update(segmentDuration.toString().toByteArray(Charsets.UTF_8))
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
