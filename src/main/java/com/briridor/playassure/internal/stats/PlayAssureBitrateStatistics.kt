package com.briridor.playassure.internal.stats

import com.briridor.common.utility.Logger

/**
 * Bitrate statistics for Play Assure. Extends the I-MR control limit tests with additional
 * lower limit tests at two standard deviations and one standard deviation, and keeps
 * failure counts both overall and since the last snapshot.
 * @param controlLimitThreshold The number of samples required before control limit statistics are calculated.
 * @param playAssureLoggingEnabled Whether test failures are logged.
 */
class PlayAssureBitrateStatistics constructor(controlLimitThreshold:Int, val playAssureLoggingEnabled:Boolean) : ControlLimitStatistics(controlLimitThreshold = controlLimitThreshold) {


    /**
     * Totals accumulate for the life of the object. The snapshot counters are cleared by
     * startSnapshot.
     */
    var test1Failures = 0L
    var test2Failures = 0L
    var test3Failures = 0L
    var test1SnapshotFailures = 0L
    var test2SnapshotFailures = 0L
    var test3SnapshotFailures = 0L

    /**
     * The extra lower limits sit at 2 and 1 sigma. For example, with mean 1000 and sigma 100 they
     * are 800 and 900, while individualLCL is 700.
     */
    val individualTest2LCL: Double get() = mean - 2 * sigma
    val individualTest3LCL: Double get() = mean - sigma

    var test2Queue: Int = 0
    var test3Queue: Int = 0

    /**
     * This is true if any of the three tests failed, counting either everything or only since
     * startSnapshot.
     */
    fun controlLimitViolation(snapshot:Boolean) = ((test1Failures(snapshot) > 0L) || (test2Failures(snapshot) > 0L)|| (test3Failures(snapshot) > 0L ))

    fun test1Failures(snapshot:Boolean): Long {
        return if(snapshot) {
            test1SnapshotFailures
        } else{
            test1Failures
        }

    }

    fun test2Failures(snapshot:Boolean): Long {
        return if(snapshot) {
            test2SnapshotFailures
        } else {
            test2Failures
        }
    }

    fun test3Failures(snapshot:Boolean): Long {
        return if(snapshot) {
            test3SnapshotFailures
        } else {
            test3Failures
        }
    }

    fun startSnapshot(){
        test1SnapshotFailures = 0
        test2SnapshotFailures = 0
        test3SnapshotFailures = 0
    }

    /**
     * Values above the mean never fail here. Each low observation can fail several tests at once.
     */
    override fun testObservation(observation: Double, movingRange: Double) : Set<SpecialCausesTestResults> {
        val result = mutableSetOf<SpecialCausesTestResults>()
        // Only observations below the lower control limits count as failures.
        if(observation < individualLCL) {
            test1Failures += 1

            test1SnapshotFailures += 1

            result.add(SpecialCausesTestResults.SpecialCausesTestsITest1Failed)

            if (playAssureLoggingEnabled) {
                Logger.v("Test 1 I failure. Sample: $count, Value: $observation," +
                        " Mean: $mean, Control Limit: $individualLCL")
            }
        }

        // these tests can fire in conjunction with test 1, so don't use else-if
        // Each queue keeps the recent observations as bits, 1 for a sample below the limit:
        // test 2 looks at the last 3 samples, test 3 at the last 5.
        test2Queue = (if (observation < individualTest2LCL) ((test2Queue shl 1) or 1) else ((test2Queue shl 1) or 0)) and 7
        // Test 2 fails when 2 of the last 3 samples fell below the 2-sigma limit. One low sample
        // keeps its bit for the next two calls, so a queue of 0b011 fails.
        if(bitsSet(test2Queue) >= 2) {
            test2Failures += 1
            test2SnapshotFailures += 1
            result.add(SpecialCausesTestResults.SpecialCausesTestsITest2Failed)
            if (playAssureLoggingEnabled) {
                Logger.v("Test 2 I failure. Sample: $count, Value: $observation," +
                        " Mean: $mean, Control Limit: $individualTest2LCL")
            }
        }

        // The mask 31 keeps 5 bits. Test 3 fails when at least 4 of the last 5 samples fell below
        // the 1-sigma limit.
        test3Queue = (if (observation < individualTest3LCL) ((test3Queue shl 1) or 1) else ((test3Queue shl 1) or 0)) and 31
        if (bitsSet(test3Queue) >= 4) {
            test3Failures += 1
            test3SnapshotFailures += 1
            result.add(SpecialCausesTestResults.SpecialCausesTestsITest3Failed)
            if (playAssureLoggingEnabled) {
                Logger.v("Test 3 I failure. Sample: $count, Value: $observation," +
                                " Mean: $mean, Control Limit: $individualTest3LCL")
            }
        }

        if(result.isEmpty()) {
            result.add(SpecialCausesTestResults.SpecialCausesTestsAllPassed)                // test passed if no errors added above.
        }

        return result
    }

    // Counts the set bits of an 8-bit value.
    fun bitsSet(b: Int): Int {
        // This counts bits in parallel across pairs, then nibbles. For example, bitsSet(7) is 3.
        // Both queues stay within 5 bits.
        var res = b - (b shr 1 and 0x55)
        res = (res and 0x33) + (res shr 2 and 0x33)
        return (res + (res shr 4) and 0x0F) * 0x01
    }


    /**
     * Method for retrieving the current statistics of playback since last being cleared
     * @return A map of Play Assure playback statistics
     */
    fun playAssurePlaybackStatistics(): MutableMap<String, Any> {
        val result = mutableMapOf<String, Any>()

        // Only the basic stats are reported with a single sample.
        if (count >= 1) {
            result["play_pam_download_bitrate_count"] = count.toInt()
            result["play_pam_download_bitrate_mean"] = mean
            result["play_pam_download_bitrate_minimum"] = minimum
            result["play_pam_download_bitrate_maximum"] = maximum
        }

        // Control limits need at least 2 samples. Below that, movingRangeMean throws.
        if (count > 1) {
            result["play_pam_download_bitrate_individual_lcl"] = individualLCL
            result["play_pam_download_bitrate_individual_mean"] = mean
            result["play_pam_download_bitrate_individual_sigma"] = sigma
            result["play_pam_download_bitrate_individual_ucl"] = individualUCL

            result["play_pam_download_bitrate_mr_lcl"] = movingRangeLCL
            result["play_pam_download_bitrate_mr_mean"] = movingRangeMean
            result["play_pam_download_bitrate_mr_sigma"] = movingRangeSigma
            result["play_pam_download_bitrate_mr_ucl"] = movingRangeUCL
            result["play_pam_download_bitrate_out_of_control"] = outOfControl.toInt()
        }
        return result
    }
}
