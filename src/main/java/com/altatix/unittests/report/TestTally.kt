package com.altatix.unittests.report

data class TestTally(val passed: Int = 0, val failed: Int = 0, val skipped: Int = 0) {
    /**
     * For example, 3 passed, 1 failed and 2 skipped give 6.
     */
    val total: Int get() = passed + failed + skipped
}
