package com.altatix.unittests.report

/** What a case did when it ran. */
enum class CaseStatus { PASSED, FAILED, SKIPPED }
