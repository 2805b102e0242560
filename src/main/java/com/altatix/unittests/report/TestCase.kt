package com.altatix.unittests.report

import com.altatix.unittests.TestSource

/**
 * Fields marked leaf case stay null on grouped or summary entries; every field has a default, so
 * readers fill only what their format carries.
 */
data class TestCase(
    val suite: String = "",
    /** Display case name. */
    val name: String = "",
    val status: CaseStatus = CaseStatus.PASSED,
    /** A failed case or skip reason. */
    val message: String? = null,
    /** An assertion-diff pair from the runner. */
    val expected: String? = null,
    val actual: String? = null,
    /** Leaf case: the assertion-site file. */
    val file: String? = null,
    /** Leaf case: the assertion-site line. */
    val line: Int? = null,
    /** Leaf case: the time spent on the case, in ms. */
    val durationMs: Long? = null,
    /** Leaf case: a copy-paste runner selector for a single case. */
    val selector: String? = null,
    val rerunArgs: List<String>? = null,
    val source: TestSource? = null,
)
