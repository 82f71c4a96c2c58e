package com.briridor.common.manifeststream

/** Progress of a manifest parse. */
enum class ParsingStatus {
    Unknown,
    InProcess,
    Success,
    Failure
}
