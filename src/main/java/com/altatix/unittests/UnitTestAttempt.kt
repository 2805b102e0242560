package com.altatix.unittests

import com.altatix.unittests.coverage.FileCoverage
import com.altatix.unittests.report.TestCase

/** One run of a profile: what ran, how it ended, and the cases and coverage it left. */
data class UnitTestAttempt(
    val id: String,
    val root: String,
    val profile: UnitTestProfile,
    val startedAt: Long,
    val command: String,
    val status: String = "running",
    val ended: Long? = null,
    val exitCode: Int? = null,
    val cases: List<TestCase>? = null,
    val coverage: List<FileCoverage> = emptyList(),
    val note: String = "",
    val tail: List<String> = emptyList(),
    val revision: String? = null,
    val selected: List<String> = emptyList(),
    val recording: String? = null,
)
