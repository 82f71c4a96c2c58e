package com.briridor.playassure.internal.stats

import kotlin.math.abs
import kotlin.math.max

/**
 * Basic statistics class which extends the [RunningBasicStatistics] class with standard
 * I-MR (Individual-Moving Range) control limit calculations.
 *
 * @constructor the constructor for control limit statistics
 * @param count The data counter.
 * @param mean The arithmetic mean.
 * @param minimum The minimum value of n samples.
 * @param maximum The maximum value of n samples.
 * @param sum The sum of n samples.
 * @param sumOfSquares The sum of squares of n samples.
 * @param sumOfCubes  The sum of cubes of n samples.
 * @param sumOfQuartics  The sum of quartics of n samples.
 * @param sumMovingRange The sum of the observed Ranges.
 * @param previousObservation The previous value included in the collection.
 * @param outOfControl The count of Out Of Control test failures.
 * @param controlLimitThreshold The number of samples required before control limit statistics are calculated.
 */
open class ControlLimitStatistics constructor(count: Long = 0,
                                              mean: Double = 0.0,
                                              minimum: Double = Double.MAX_VALUE,
                                              maximum: Double = Double.MIN_VALUE,
                                              sum: Double = 0.0,
                                              sumOfSquares: Double = 0.0,
                                              sumOfCubes: Double = 0.0,
                                              sumOfQuartics: Double = 0.0,
                                              var sumMovingRange: Double = 0.0,
                                              var previousObservation: Double = 0.0,
                                              var outOfControl: Long = 0L,
                                              var controlLimitThreshold: Int = 30,
                                              var first:Long = 0L,
                                              var last:Long = 0L) : RunningBasicStatistics(count, mean, minimum, maximum, sum, sumOfSquares, sumOfCubes, sumOfQuartics)
{

    companion object {
        /**
         * Moving ranges span two consecutive observations, so the d2 and d3 constants are taken
         * for n = 2.
         */
        const val MOVING_RANGE_OBSERVATIONS = 2L
        const val STANDARD_DEVIATIONS = 3
    }


    val movingRangeMean: Double
        get() {
            // n observations give n - 1 moving ranges, so 5 samples give 4. With fewer than 2
            // samples, require throws IllegalArgumentException.
            val d = count - MOVING_RANGE_OBSERVATIONS + 1
            require(d >= 1L) {"At last ${MOVING_RANGE_OBSERVATIONS -1L} moving range required"}
            return sumMovingRange / d
        }
    /**
     * Sigma is estimated from the average moving range rather than from the sample variance. It
     * throws below 2 samples.
     */
    val sigma: Double get() = movingRangeMean / UnbiasingConstants.d2(MOVING_RANGE_OBSERVATIONS)

    val movingRangeSigma: Double
        get() = UnbiasingConstants.d3(MOVING_RANGE_OBSERVATIONS) * sigma
    val individualUCL: Double
        get() = mean + STANDARD_DEVIATIONS * sigma
    val individualLCL: Double
        get() = mean - STANDARD_DEVIATIONS * sigma
    val movingRangeUCL: Double get() = movingRangeMean + STANDARD_DEVIATIONS * movingRangeSigma
    /**
     * A moving range is an absolute difference, so a negative lower limit is clamped to 0.
     */
    val movingRangeLCL: Double get() = max(0.0, movingRangeMean - STANDARD_DEVIATIONS * movingRangeSigma)
    val controlLimitThresholdReached: Boolean get() = count >= controlLimitThreshold

    fun movingRange(observation: Double): Double = abs(previousObservation - observation)
    
    /**
     * The default uses previousObservation, so it is only meaningful before push replaces that
     * value.
     */
    open fun testObservation(observation: Double, movingRange: Double = movingRange(observation)): Set<SpecialCausesTestResults> {
        val result = mutableSetOf<SpecialCausesTestResults>()

        if((observation < individualLCL) || (observation > individualUCL)) {
            result.add(SpecialCausesTestResults.SpecialCausesTestsITest1Failed)
        }

        if((movingRange < movingRangeLCL) || (movingRange > movingRangeUCL)) {
            result.add(SpecialCausesTestResults.SpecialCausesTestsMRTest1Failed)
        }

        if(result.isEmpty()) {
            result.add(SpecialCausesTestResults.SpecialCausesTestsAllPassed)                // test passed if no errors added above.
        }

        return result
    }

    override fun reset() {
        super.reset()
        sumMovingRange = 0.0
        previousObservation = 0.0
        outOfControl = 0L
        first = 0L
        last = 0L

    }

    override fun push(value: Double) {
        super.push(value)

        val now = System.currentTimeMillis()
        // The first sample has no predecessor, so no moving range is added. It only sets the start
        // time and seeds previousObservation.
        if (count == 1L) {
            first = now
            previousObservation = value
        } else {
            val movingRange = movingRange(value)
            sumMovingRange += movingRange

            // From here on, a caller can no longer recompute the range, so push passes it
            // explicitly to testObservation.
            previousObservation = value

            // If we have passed the threshold for test, check for out of control conditions..

            if (count > controlLimitThreshold) {
                // The limits already include this value, because super.push ran first. Each bad
                // observation adds at most 1 here, however many tests fail.
                if (!testObservation(value, movingRange).contains(SpecialCausesTestResults.SpecialCausesTestsAllPassed)) {
                    outOfControl++
                }
            }
        }

        last = now
    }
}
