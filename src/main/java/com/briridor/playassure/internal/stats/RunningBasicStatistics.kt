/*
 * Keeps running statistics over a stream of doubles without storing them. push updates the count,
 * sum, extremes and mean, and the sums of second, third and fourth powers of deviations from the
 * mean; the derived properties read only those fields. So sumOfSquares holds squared deviations,
 * not raw squares. reset returns every field to its constructor default.
 */
package com.briridor.playassure.internal.stats

import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

open class RunningBasicStatistics(
    var count: Long = 0L,
    var mean: Double = 0.0,
    var minimum: Double = Double.MAX_VALUE,
    var maximum: Double = -Double.MAX_VALUE,
    var sum: Double = 0.0,
    var sumOfSquares: Double = 0.0,
    var sumOfCubes: Double = 0.0,
    var sumOfQuartics: Double = 0.0
) {

    // Sample variance (n - 1 denominator)
    val variance: Double
        get() {
            if (count <= 1L) {
                throw IllegalArgumentException("At least 2 data points are required for variance")
            }
            // Worked example: pushing 2 then 4 leaves mean 3 and sumOfSquares 2, so the variance
            // is 2 / 1 = 2.
            return this.sumOfSquares / (count.toDouble() - 1)
        }

    // Population variance (n denominator)
    val populationVariance: Double
        get() {
            if (count <= 0L) {
                throw IllegalArgumentException("At least 1 data point is required for population variance")
            }
            return this.sumOfSquares / (count.toDouble())

        }

    val standardDeviation: Double
        get() {
            if (count <= 1L) {
                throw IllegalArgumentException("At least 2 data points are required for sd")
            }
            return sqrt(this.variance)
        }

    val populationStandardDeviation: Double
        get() {
            if (count <= 0L) {
                throw IllegalArgumentException("At least 1 data point is required for population sd")
            }
            return sqrt(this.populationVariance)
        }

    val coefficientOfVariation: Double
        get() {
            if (mean == 0.0) {
                return 0.0
            } else {
                // The result is a percentage. When mean is non-zero it goes through
                // standardDeviation, so it throws for fewer than two points. With 2 and 4: sqrt(2)
                // / 3 * 100 ≈ 47.1.
                return this.standardDeviation / mean * 100
            }
        }

    val populationCoefficientOfVariation: Double
        get() {
            if (mean == 0.0) {
                return 0.0
            } else {
                return this.populationStandardDeviation / mean * 100
            }
        }

    val skewness: Double
        get() {
            // There is no count guard here. When sumOfSquares is 0, as with no data or identical
            // values, the division gives NaN or an infinity.
            return sqrt(count.toDouble()) * this.sumOfCubes / this.sumOfSquares.pow(3.0 / 2.0)
        }

    val kurtosis: Double
        get() {
            return count * this.sumOfQuartics / (this.sumOfSquares * this.sumOfSquares) - 3.0
        }

    open fun reset() {

        count = 0
        mean = 0.0
        minimum = Double.MAX_VALUE
        maximum = -Double.MAX_VALUE
        sum = 0.0
        sumOfSquares = 0.0
        sumOfCubes = 0.0
        sumOfQuartics = 0.0

    }

    // Single-pass update of the mean and the central moment sums up to the fourth order
    open fun push(value: Double) {

        // n is the count before this value and scales term1. For the first value n is 0, so mean
        // becomes the value exactly and the moment sums stay 0.
        val n = count
        count++
        sum += value
        minimum = minimum.coerceAtMost(value)
        maximum = maximum.coerceAtLeast(value)
        val delta = value - this.mean
        val delta_n = delta / count
        val delta_n2 = delta_n * delta_n
        val term1 = delta * delta_n * n
        mean += delta_n
        // Quartics use the old cubes and squares, and cubes use the old squares. So these three
        // updates must run from the highest power down.
        sumOfQuartics += (term1 * delta_n2 * ((count * count) - (3 * count) + 3) + (6 * delta_n2 * sumOfSquares) - (4*delta_n*sumOfCubes))
        sumOfCubes += (term1 * delta_n * (count - 2)) - (3 * delta_n * this.sumOfSquares)
        sumOfSquares += term1
    }
}
