// Stand-in for ExoPlayer's Util (as repackaged under com.briridor.exoplayer), which no registry
// here serves. Only the functions the library uses.
package com.briridor.exoplayer.com.google.android.exoplayer2.util

import java.math.BigDecimal
import java.math.RoundingMode

object Util {
    // A year and a month as xs:duration has them without a start date: 365.25 and 30.4375 days.
    private val SECONDS_PER_UNIT = listOf(31_557_600.0, 2_629_800.0, 86_400.0, 3_600.0, 60.0, 1.0)
    private val XS_DURATION = Regex(
        "(-)?P(?:([\\d.]+)Y)?(?:([\\d.]+)M)?(?:([\\d.]+)D)?(?:T(?:([\\d.]+)H)?(?:([\\d.]+)M)?(?:([\\d.]+)S)?)?"
    )

    /** [numerator] / [denominator], rounded up. */
    fun ceilDivide(numerator: Long, denominator: Long): Long = (numerator + denominator - 1) / denominator

    /**
     * An xs:duration (`PT1H2M3.5S`, `P1DT2H`, `-PT0.5S`) in milliseconds, rounded to the nearest.
     * @throws IllegalArgumentException when [value] is not an xs:duration
     */
    fun parseXsDuration(value: String): Long {
        val trimmed = value.trim()
        val match = XS_DURATION.matchEntire(trimmed)
        val units = match?.groupValues?.drop(2)
        require(match != null && units!!.any { it.isNotEmpty() } && !trimmed.endsWith("T")) {
            "Not an xs:duration: $value"
        }
        var seconds = BigDecimal.ZERO
        units!!.forEachIndexed { i, amount ->
            if (amount.isNotEmpty()) {
                seconds += BigDecimal(amount) * BigDecimal(SECONDS_PER_UNIT[i])
            }
        }
        val millis = (seconds * BigDecimal(1000)).setScale(0, RoundingMode.HALF_UP).toLong()
        return if (match.groupValues[1].isEmpty()) millis else -millis
    }
}
