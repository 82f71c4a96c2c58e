/*
 * Bundles a stream item's uuid, index and boolean flags; construction throws
 * IllegalArgumentException when uuid is empty.
 */
package com.briridor.playassure.internal.manifeststream

data class StreamItemParameters(val uuid: String, val index: Int, val encryption: Boolean, val video: Boolean, val mediaInitializationSection: Boolean ) {
    init {
        require((uuid.length > 0), { "Uuid is required not empty" }  )
    }
}
