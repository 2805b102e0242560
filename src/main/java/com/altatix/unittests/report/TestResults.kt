package com.altatix.unittests.report

data class TestResults(val cases: List<TestCase>, val source: String, val files: List<String> = emptyList()) {
    val tally: TestTally
        get() {
            // A case whose status is none of these three counts toward no field.
            val passed = cases.count { it.status == CaseStatus.PASSED }
            val failed = cases.count { it.status == CaseStatus.FAILED }
            val skipped = cases.count { it.status == CaseStatus.SKIPPED }
            return TestTally(passed, failed, skipped)
        }

    /**
     * Matching sources are kept once, and different ones are joined, so "unit" + "ui" gives
     * "unit+ui".
     */
    operator fun plus(other: TestResults): TestResults =
        TestResults(
            cases = cases + other.cases,
            source = if (source == other.source) source else "$source+${other.source}",
            files = files + other.files,
        )
}
