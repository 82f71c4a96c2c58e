package com.briridor.common.data.events.errorcategories

/** Errors PlayAssure reports as events. */
object PlayAssureErrorCategory {
    enum class PlayAssureErrorCode {
        PARAMETER_ERROR,
        WEB_SERVER_STARTUP_FAILURE,
        NOT_AUTHENTICATED,
        MANIFEST_PARSING_FAILURE,
        SUB_MANIFEST_PARSING_FAILURE,
        NETWORK_ERROR,
        PLAYBACK_FAILURE,
        SEGMENT_CREATION_FAILURE
    }

    /** An error with the source file and line it was raised at, when known. */
    data class DefaultError(
        val fileName: String?,
        val lineNumber: Int?,
        val code: PlayAssureErrorCode,
        val message: String
    )
}
