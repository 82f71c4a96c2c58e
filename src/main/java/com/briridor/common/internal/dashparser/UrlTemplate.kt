package com.briridor.common.internal.dashparser

import java.util.Locale

/**
 * A DASH SegmentTemplate URL (`media` or `initialization`). The identifiers
 * `$RepresentationID$`, `$Number$`, `$Bandwidth$` and `$Time$` are filled in, the numeric ones
 * with an optional width (`$Number%05d$`, ignored for the id); `$$` stands for a dollar sign. Anything else between
 * dollar signs is kept as written.
 */
class UrlTemplate private constructor(private val parts: List<Part>) {

    private sealed class Part {
        class Literal(val text: String) : Part()
        class Identifier(val name: String, val width: Int) : Part()
    }

    companion object {
        private const val REPRESENTATION_ID = "RepresentationID"
        private const val NUMBER = "Number"
        private const val BANDWIDTH = "Bandwidth"
        private const val TIME = "Time"
        private val IDENTIFIER = Regex("(RepresentationID|Number|Bandwidth|Time)(%0(\\d+)d)?")

        fun compile(template: String): UrlTemplate {
            val parts = mutableListOf<Part>()
            val literal = StringBuilder()
            var pos = 0
            while (pos < template.length) {
                val start = template.indexOf('$', pos)
                val end = if (start < 0) -1 else template.indexOf('$', start + 1)
                if (end < 0) {
                    literal.append(template, pos, template.length)
                    break
                }
                literal.append(template, pos, start)
                val body = template.substring(start + 1, end)
                val match = IDENTIFIER.matchEntire(body)
                when {
                    body.isEmpty() -> literal.append('$')
                    match != null -> {
                        if (literal.isNotEmpty()) parts.add(Part.Literal(literal.toString()))
                        literal.setLength(0)
                        parts.add(Part.Identifier(match.groupValues[1], match.groupValues[3].toIntOrNull() ?: 0))
                    }
                    else -> literal.append(template, start, end + 1)
                }
                pos = end + 1
            }
            if (literal.isNotEmpty()) parts.add(Part.Literal(literal.toString()))
            return UrlTemplate(parts)
        }
    }

    fun containsNumber(): Boolean = parts.any { it is Part.Identifier && it.name == NUMBER }

    fun containsTimeline(): Boolean = parts.any { it is Part.Identifier && it.name == TIME }

    /** The URL with the identifiers filled in. */
    fun buildUri(representationId: String, segmentNumber: Long, bandwidth: Long, time: Long): String {
        val out = StringBuilder()
        for (part in parts) {
            when (part) {
                is Part.Literal -> out.append(part.text)
                is Part.Identifier -> when (part.name) {
                    REPRESENTATION_ID -> out.append(representationId)
                    else -> {
                        val value = when (part.name) {
                            NUMBER -> segmentNumber
                            BANDWIDTH -> bandwidth
                            else -> time
                        }
                        out.append(if (part.width > 0) String.format(Locale.ROOT, "%0${part.width}d", value) else value.toString())
                    }
                }
            }
        }
        return out.toString()
    }
}
