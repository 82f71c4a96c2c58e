package com.briridor.common.internal.hlsparser

/**
 * Reads and writes the attribute lists of HLS tags. Parsed values come back without their
 * quotes; a built line quotes the values that HLS writes as quoted strings and leaves
 * enumerated and numeric values bare, so a line survives parse and build.
 */
object M3u8ParserUtils {
    private const val MEDIA_TAG = "#EXT-X-MEDIA"
    private const val STREAM_INF_TAG = "#EXT-X-STREAM-INF"
    private const val MAP_TAG = "#EXT-X-MAP"
    private const val KEY_TAG = "#EXT-X-KEY"
    private const val BYTERANGE_TAG = "#EXT-X-BYTERANGE"

    // Attributes whose values HLS writes as quoted strings.
    private val QUOTED = setOf(
        "URI", "GROUP-ID", "LANGUAGE", "ASSOC-LANGUAGE", "NAME", "STABLE-RENDITION-ID",
        "INSTREAM-ID", "CHARACTERISTICS", "CHANNELS", "CODECS", "SUPPLEMENTAL-CODECS",
        "ALLOWED-CPC", "REQ-VIDEO-LAYOUT", "STABLE-VARIANT-ID", "AUDIO", "VIDEO", "SUBTITLES",
        "PATHWAY-ID", "KEYFORMAT", "KEYFORMATVERSIONS", "BYTERANGE"
    )
    // Bare values: enumerated strings, numbers, hex and resolutions.
    private val BARE_VALUE = Regex("[A-Z0-9_-]+|-?[0-9]+(\\.[0-9]+)?|0[xX][0-9a-fA-F]+|[0-9]+x[0-9]+")

    /** `#EXT-X-MEDIA` attributes with lower case keys (`type`, `group-id`, `name`, `uri`, ...). */
    fun parseMediaInfLine(line: String): Map<String, String> = parseAttributes(line, MEDIA_TAG, true)

    fun buildMediaInfLine(attributes: Map<String, String>): String = buildLine(MEDIA_TAG, attributes)

    /** `#EXT-X-STREAM-INF` attributes with lower case keys (`bandwidth`, `codecs`, ...). */
    fun parseStreamInfLine(line: String): Map<String, String> = parseAttributes(line, STREAM_INF_TAG, true)

    fun buildStreamInfLine(attributes: Map<String, String>): String = buildLine(STREAM_INF_TAG, attributes)

    /** `#EXT-X-MAP` attributes with lower case keys (`uri`, `byterange`). */
    fun parseExtXMapLine(line: String): MutableMap<String, String> = parseAttributes(line, MAP_TAG, true)

    fun buildExtXMapLine(attributes: Map<String, String>): String = buildLine(MAP_TAG, attributes)

    /** `#EXT-X-KEY` attributes with keys as written (`METHOD`, `URI`, `IV`, ...). */
    fun parseExtKeyLine(line: String): MutableMap<String, String> = parseAttributes(line, KEY_TAG, false)

    fun buildExtKeyLine(attributes: Map<String, String>): String = buildLine(KEY_TAG, attributes)

    /**
     * `#EXT-X-BYTERANGE:<length>[@<offset>]` as Pair(offset, length). Without an offset (the range
     * follows the previous one) the offset is -1.
     * @throws NumberFormatException when the values are not numbers
     */
    fun parseByteRangeLine(line: String): Pair<Int, Int> {
        val value = line.removePrefix("$BYTERANGE_TAG:").trim()
        val length = value.substringBefore('@').trim().toInt()
        val offset = if (value.contains('@')) value.substringAfter('@').trim().toInt() else -1
        return Pair(offset, length)
    }

    /**
     * Splits the attribute list after `tag:` into an ordered map. Commas inside quoted values do
     * not split. A line without the tag gives an empty map.
     */
    private fun parseAttributes(line: String, tag: String, lowerCaseKeys: Boolean): MutableMap<String, String> {
        val result = linkedMapOf<String, String>()
        if (!line.startsWith("$tag:")) return result
        val text = line.substring(tag.length + 1)
        var pos = 0
        while (pos < text.length) {
            val equals = text.indexOf('=', pos)
            if (equals < 0) break
            val key = text.substring(pos, equals).trim()
            val valueEnd: Int
            val value: String
            if (equals + 1 < text.length && text[equals + 1] == '"') {
                val closing = text.indexOf('"', equals + 2).let { if (it < 0) text.length else it }
                value = text.substring(equals + 2, closing)
                valueEnd = text.indexOf(',', closing).let { if (it < 0) text.length else it }
            } else {
                valueEnd = text.indexOf(',', equals + 1).let { if (it < 0) text.length else it }
                value = text.substring(equals + 1, valueEnd).trim()
            }
            if (key.isNotEmpty()) result[if (lowerCaseKeys) key.lowercase() else key] = value
            pos = valueEnd + 1
        }
        return result
    }

    private fun buildLine(tag: String, attributes: Map<String, String>): String {
        return tag + ":" + attributes.entries.joinToString(",") { (key, value) ->
            val name = key.uppercase()
            val quoted = when (name) {
                in QUOTED -> true
                // A closed-captions group is quoted; the enumerated NONE is not.
                "CLOSED-CAPTIONS" -> value != "NONE"
                else -> !BARE_VALUE.matches(value)
            }
            if (quoted) "$name=\"$value\"" else "$name=$value"
        }
    }
}
