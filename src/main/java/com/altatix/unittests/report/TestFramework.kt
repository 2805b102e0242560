/*
 * Describes one test runner: whether it handles a command, how to prepare and narrow that command
 * to chosen cases or a suite, its optional coverage and trace launches, and how to read a finished
 * run's results.
 */
package com.altatix.unittests.report

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.coverage.CoverageLaunch
import com.altatix.unittests.trace.TraceLaunch
import com.altatix.unittests.trace.TraceWords
import java.nio.file.Path

interface TestFramework {

    /** Framework id. */
    val id: String

    val coverageLaunch: CoverageLaunch? get() = null

    /**
     * Defaults to the coverageLaunch property, which ignores the command, so a framework may
     * override either one.
     */
    fun coverageLaunch(command: TestCommand): CoverageLaunch? = coverageLaunch

    fun traceLaunch(command: TestCommand, words: TraceWords): TraceLaunch? = null

    val label: String

    fun runs(command: TestCommand): Boolean

    val always: Boolean

    fun prepare(command: TestCommand, out: Path): TestCommand = command
    fun select(command: TestCommand, case: TestCase, root: Path): List<String>? = null
    /**
     * By default this selects only when exactly one case is given, by handing it to select; an
     * empty list or two or more cases give null.
     */
    fun selectAll(command: TestCommand, cases: List<TestCase>, root: Path): List<String>? =
        cases.singleOrNull()?.let { select(command, it, root) }
    fun selectSuite(command: TestCommand, suite: String, file: String, root: Path): List<String>? = null

    /** Reads the run's results, or returns null. */
    fun read(run: TestRun): TestResults?
}
