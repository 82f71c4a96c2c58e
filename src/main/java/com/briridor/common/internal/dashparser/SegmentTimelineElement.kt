package com.briridor.common.internal.dashparser

/** One segment of a SegmentTimeline: start and duration in timescale units. */
data class SegmentTimelineElement(val startTime: Long, val duration: Long)
