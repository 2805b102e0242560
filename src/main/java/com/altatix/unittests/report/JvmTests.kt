package com.altatix.unittests.report

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.coverage.CoverageLaunch
import java.nio.file.Files
import java.nio.file.Path

/** Maven's Surefire and Gradle's test task, read from the `TEST-*.xml` reports the run wrote. */
class JvmTests : TestFramework {
    override val id = "jvm"
    override val label = "JUnit"
    override val always = true

    /**
     * Matches on the toolchain, or on a command starting mvn, gradle or their wrappers.
     */
    override fun runs(command: TestCommand) =
        command.toolchain == "maven" || command.toolchain == "gradle" || command.args.firstOrNull() in TOOLS

    // Only a coverage report the build already makes is read; none is added to the build.
    override fun coverageLaunch(command: TestCommand): CoverageLaunch {
        val report = if (gradle(command)) "build/reports/jacoco/test/jacocoTestReport.xml" else "target/site/jacoco/jacoco.xml"
        return CoverageLaunch(emptyList(), report)
    }

    override fun read(run: TestRun): TestResults? {
        // The full class name stays, so the suite maps back to its source file.
        val cases = JUnitXml.fresh(run.dir, run.since).flatMap { JUnitXml.read(it, run::relative, qualified = true).orEmpty() }
        return cases.takeIf { it.isNotEmpty() }?.let { TestResults(it, "junit") }
    }

    override fun select(command: TestCommand, case: TestCase, root: Path) = selectAll(command, listOf(case), root)

    override fun selectAll(command: TestCommand, cases: List<TestCase>, root: Path): List<String>? {
        // Parameterized names are cut at '(', so "adds(int)[1]" selects "adds"; cases group by
        // class.
        val classes = cases.groupBy({ it.suite }, { it.name.substringBefore('(') })
        // A case without a class cannot be named to either tool.
        if (classes.keys.any { it.isBlank() }) return null
        return if (gradle(command)) {
            // Gradle takes one filter per method: "--tests com.a.MathTest.adds".
            base(command) + classes.flatMap { (suite, names) -> names.distinct().flatMap { listOf("--tests", "$suite.$it") } }
        } else {
            // Surefire takes one argument: "-Dtest=com.a.MathTest#adds+subtracts,com.a.Other#x".
            base(command) + ("-Dtest=" + classes.entries.joinToString(",") { (suite, names) -> suite + "#" + names.distinct().joinToString("+") })
        }
    }

    override fun selectSuite(command: TestCommand, suite: String, file: String, root: Path): List<String>? {
        if (suite.isBlank()) return null
        return base(command) + if (gradle(command)) listOf("--tests", suite) else listOf("-Dtest=$suite")
    }

    /**
     * Also matches a wrapper named by path, as "./gradlew".
     */
    private fun gradle(command: TestCommand) =
        command.toolchain == "gradle" || command.args.firstOrNull()?.substringAfterLast('/') in setOf("gradle", "gradlew")

    /** The command without the test filter it had, which a selection replaces. */
    private fun base(command: TestCommand): List<String> {
        val args = command.args
        // Drops "-Dtest=…", each "--tests" and the value after it: "test --tests A.b -q" keeps
        // "test -q".
        return args.filterIndexed { i, arg -> !arg.startsWith("-Dtest=") && arg != "--tests" && args.getOrNull(i - 1) != "--tests" }
    }

    private companion object {
        val TOOLS = setOf("mvn", "./mvnw", "gradle", "./gradlew")
    }
}
