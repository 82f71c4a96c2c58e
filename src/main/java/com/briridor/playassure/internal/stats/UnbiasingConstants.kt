/*
 * Supplies the d2, d3 and c4 constants for a number of observations. d2 and d3 come from the
 * tables for small counts and from fitted polynomials above them. c4 is computed from the Gamma
 * function for any count. Counts of 0 or 1 throw IllegalArgumentException.
 */
package com.briridor.playassure.internal.stats

import kotlin.math.sqrt
import org.apache.commons.math3.special.Gamma

internal class UnbiasingConstants {
    companion object {

        // Tabulated values for 2 to 50 observations (d2) and 2 to 25 observations (d3)
        val d2vals = arrayOf(1.128, 1.693, 2.059, 2.326, 2.534, 2.704, 2.847, 2.970, 3.078, 3.173, 3.258, 3.336, 3.407, 3.472, 3.532, 3.588, 3.640, 3.689, 3.735, 3.778, 3.819, 3.858, 3.895, 3.931, 3.964, 3.997, 4.027, 4.057, 4.086, 4.113, 4.139, 4.165, 4.189, 4.213, 4.236, 4.259, 4.280, 4.301, 4.322, 4.341, 4.361, 4.379, 4.398, 4.415, 4.433, 4.450, 4.466, 4.482, 4.498)
        val d3vals = arrayOf(0.8525, 0.8884, 0.8798, 0.8641, 0.8480, 0.8332, 0.8198, 0.8078, 0.7971, 0.7873, 0.7785, 0.7704, 0.7630, 0.7562, 0.7499, 0.7441, 0.7386, 0.7335, 0.7287, 0.7242, 0.7199, 0.7159, 0.7121, 0.7084)

        fun d2(observations: Long): Double {
            if (observations in 0L until 2L) {
                throw IllegalArgumentException("At least 2 observations are required for unbiasing constants")
            } else if (observations in 2L until 51L) {
                // Both tables start at 2 observations, so the index is observations - 2; for
                // example, d2(5) reads index 3, which is 2.326.
                return d2vals[(observations-2).toInt()]
            } else {
                // Past the 49-entry table, a quadratic in observations is used: d2(51) = 3.4873 +
                // 1.2757 - 0.2555 ≈ 4.508.
                return 3.4873 + (0.0250141*observations) - (9.823e-05 * (observations * observations))
            }
        }

        fun d3(observations: Long): Double {
            if (observations in 0L until 2L) {
                throw IllegalArgumentException("At least 2 observations are required for unbiasing constants")
            } else if (observations in 2L until 26L) {
                return d3vals[(observations-2).toInt()]
            } else {
                // Past 25 observations, d3 switches from the 24-entry table to this cubic.
                return (0.80818 - (0.0051871 * observations) + (5.098e-05 * (observations * observations)) - (1.9e-07 * (observations * observations * observations)))
            }
        }

        fun c4 (observations: Long): Double {
            if (observations in 0L until 2L) {
                throw IllegalArgumentException("At least 2 observations are required for unbiasing constants")
            } else {
                // Worked example: c4(2) = sqrt(2) * Gamma(1) / Gamma(0.5) ≈ 1.414 / 1.772 ≈ 0.798.
                return sqrt(2 / (observations.toDouble() - 1)) * (Gamma.gamma(observations / 2.0) / Gamma.gamma((observations.toDouble()-1) / 2.0))
            }
        }
    }
}
