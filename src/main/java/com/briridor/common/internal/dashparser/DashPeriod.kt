package com.briridor.common.internal.dashparser

/** A DASH Period: start and duration in milliseconds, its BaseURL and common attributes. */
class DashPeriod(val startMs: Long, val durationMs: Long) {
    var baseUrl: String? = null
    var attributes: Map<String, String> = emptyMap()
}
