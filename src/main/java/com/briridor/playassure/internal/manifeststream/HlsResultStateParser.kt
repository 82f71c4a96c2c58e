package com.briridor.playassure.internal.manifeststream

import com.briridor.playassure.internal.hlsparser.HLSStreamParser
import com.briridor.playassure.internal.hlsparser.ParserResultState

/**
 * Reports HLS main manifest parser result status to async caller.
 *
 * @param hlsStreamParser Reference to the HLSStreamParser doing the actual parsing
 */
internal suspend fun parseHlsResultState(hlsStreamParser: HLSStreamParser): ParserResultState {
    // Suspends until main manifest parsing ends. The caller reads success and errorMessage from
    // the result.
    return hlsStreamParser.parse()
}
