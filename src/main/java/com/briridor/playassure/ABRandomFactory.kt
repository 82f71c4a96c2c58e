package com.briridor.playassure

import kotlin.random.Random

// Random source for A/B selection, seeded with the current time
internal object ABRandomFactory : () -> Random {
    /**
     * Each call makes a new generator. Two calls in the same millisecond produce identical
     * sequences.
     */
    override fun invoke() = Random(System.currentTimeMillis())
}
