package com.altatix.unittests

/**
 * The actions [FileTestResolver] returns for one file: whether it is a test file, and
 * the runnable plans that target it.
 */
data class FileTestActions(val testFile: Boolean, val plans: List<FileTestPlan>, val tests: List<TestLaunch> = emptyList())
