package com.briridor.playassure.internal.manifeststream

import com.briridor.playassure.internal.dashparser.DashParser
import com.briridor.playassure.internal.hlsparser.ParserResultState

/**
 * Reports DASH main manifest parser result status to async caller.
 *
 * @param dashParser Reference to the DashParser doing the actual parsing
 */
internal suspend fun parseDashResultState(dashParser: DashParser): ParserResultState {
    // Suspends until main manifest parsing ends. The caller reads success and errorMessage from
    // the result.
    return dashParser.parse()
}
