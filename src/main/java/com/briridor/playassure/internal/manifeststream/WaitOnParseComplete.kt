package com.briridor.playassure.internal.manifeststream

import com.briridor.common.manifeststream.ParsingStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

internal suspend fun waitOnParseComplete(parsingStatus: MutableStateFlow<ParsingStatus>) {
    // Returns at once for any status other than InProcess, and once parsing ends in Success or Failure.
    if (parsingStatus.value == ParsingStatus.InProcess) {
        parsingStatus.first { it != ParsingStatus.InProcess }
    }
}
