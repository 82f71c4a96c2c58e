// Stand-in for ExoPlayer's C (as repackaged under com.briridor.exoplayer), which no registry
// here serves. Only the constant the library uses.
package com.briridor.exoplayer.com.google.android.exoplayer2

object C {
    /** Marks a time that is not set. */
    const val TIME_UNSET: Long = Long.MIN_VALUE + 1
}
