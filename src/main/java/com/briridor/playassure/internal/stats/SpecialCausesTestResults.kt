/*
 * Lists special-cause test outcomes: either all passed, or one of four named tests failed.
 */
package com.briridor.playassure.internal.stats

enum class SpecialCausesTestResults {
    SpecialCausesTestsAllPassed,
    SpecialCausesTestsITest1Failed,
    SpecialCausesTestsITest2Failed,
    SpecialCausesTestsITest3Failed,
    SpecialCausesTestsMRTest1Failed
}
