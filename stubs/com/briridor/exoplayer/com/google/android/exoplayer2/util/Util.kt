// Stand-in for ExoPlayer's Util (as repackaged under com.briridor.exoplayer), which no registry
// here serves. Only the functions the library uses.
package com.briridor.exoplayer.com.google.android.exoplayer2.util

import java.util.Date
import javax.xml.datatype.DatatypeFactory

object Util {
    /** [numerator] / [denominator], rounded up. */
    fun ceilDivide(numerator: Long, denominator: Long): Long = (numerator + denominator - 1) / denominator

    /**
     * An xs:duration (`PT1H2M3.5S`, `P1DT2H`, `-PT0.5S`) in milliseconds, read by the platform's
     * XML datatype parser.
     * @throws IllegalArgumentException when [value] is not an xs:duration
     */
    fun parseXsDuration(value: String): Long =
        DatatypeFactory.newInstance().newDuration(value.trim()).getTimeInMillis(Date(0))
}
