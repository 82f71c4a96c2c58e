package com.briridor.common.manifeststream

/** Kind of resource a stream item stands for. */
enum class StreamItemType {
    MainManifest,
    SubManifest,
    Segment,
    EncryptionSegment,
    DASHRepresentation
}
