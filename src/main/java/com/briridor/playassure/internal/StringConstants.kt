/*
 * Declares internal string constants for this module: one tag value, seven short key strings, and
 * two placeholder values, all fixed at compile time.
 */
package com.briridor.playassure.internal

internal const val PLAY_ASSURED_TAG = "sa"

internal const val PLAY_ASSURED_MANIFEST_UUID = "mid"
internal const val PLAY_ASSURED_ENCRYPTION_KEY_UUID = "eid"
internal const val PLAY_ASSURED_SEGMENT_INDEX = "idx"
internal const val PLAY_ASSURED_STREAM_UUID = "sid"
internal const val PLAY_ASSURED_STREAM_ISVIDEO = "isv"
internal const val PLAY_ASSURED_MEDIA_INIT_SECTION_UUID = "misid"
internal const val PLAY_ASSURED_TIMELINE_SEGMENT = "ts"

/**
 * Both placeholders hold the same text, so the value alone cannot show whether it stood for
 * unknown codecs or an unknown resolution.
 */
internal const val PLAY_ASSURED_UNKNOWN_CODECS = "unknown"
internal const val PLAY_ASSURED_UNKNOWN_RESOLUTION = "unknown"
