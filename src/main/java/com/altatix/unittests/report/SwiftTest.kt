/*
 * Reads the console of a `swift test` or `xcodebuild test` run line by line, with no report file.
 * Issue lines are stored under their case's name until that case's verdict line appears, and are
 * then attached to the case built from it. Both XCTest and Swift Testing patterns are tried on
 * every line. An issue printed after its verdict is never attached. A run with no recognised case
 * gives null.
 */
package com.altatix.unittests.report

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.trace.TraceLaunch
import com.altatix.unittests.trace.TraceLaunches
import com.altatix.unittests.trace.TraceWords

/**
 * Reads what `swift test` and `xcodebuild test` print, in both XCTest's and Swift Testing's words.
 */
class SwiftTest : TestFramework {

    override val id = "swift"

    override val label = "Swift test"

    override val always = true

    override fun runs(command: TestCommand): Boolean {
        val args = command.args.take(2)

        // `&&` binds tighter than `||`, so `xcodebuild -scheme App test` matches because `test`
        // may appear anywhere after `xcodebuild`.
        return args == listOf("swift", "test") || command.args.firstOrNull() == "xcodebuild" && "test" in command.args
    }

    override fun traceLaunch(command: TestCommand, words: TraceWords): TraceLaunch? =
        TraceLaunches.lldb("swift", command, words)

    override fun read(run: TestRun): TestResults? {
        val cases = mutableListOf<TestCase>()
        val issues = HashMap<String, MutableList<Issue>>()

        for (line in run.console.lines().map(Assertion::plain)) {
            // Issues print before their case's verdict, so they are gathered first and attached then.
            XC_ISSUE.find(line)?.let { m ->
                issues.getOrPut(xcName(m.groupValues[3])) { mutableListOf() } +=
                    Issue(m.groupValues[1], m.groupValues[2].toIntOrNull(), m.groupValues[4])
            }

            SWIFT_ISSUE.find(line)?.let { m ->
                issues.getOrPut(m.groupValues[1]) { mutableListOf() } +=
                    Issue(m.groupValues[2], m.groupValues[3].toIntOrNull(), m.groupValues[4])
            }

            XC_CASE.find(line)?.let { m ->
                val full = xcName(m.groupValues[1])

                // `Bank.Tests.testWithdraw` gives suite `Bank.Tests` here, which case() cuts to
                // `Tests`, and name `testWithdraw`.
                cases += case(
                    suite = full.substringBeforeLast('.', ""),
                    name = full.substringAfterLast('.'),
                    said = m.groupValues[2],
                    seconds = m.groupValues[3],
                    issues = issues[full],
                    run = run,
                )
            }

            SWIFT_CASE.find(line)?.let { m ->
                cases += case(
                    suite = "",
                    name = m.groupValues[1],
                    said = m.groupValues[2],
                    seconds = m.groupValues[3],
                    issues = issues[m.groupValues[1]],
                    run = run,
                )
            }

            // Skipped Swift Testing lines carry no duration, and their issues are not looked up.
            SWIFT_SKIPPED.find(line)?.let { m -> cases += TestCase("", m.groupValues[1], CaseStatus.SKIPPED) }
        }

        return cases.takeIf { it.isNotEmpty() }?.let { TestResults(it, "xctest") }
    }

    /** Builds a case from a verdict line and the issues recorded for it. */
    private fun case(suite: String, name: String, said: String, seconds: String, issues: List<Issue>?, run: TestRun): TestCase {
        val status = when (said) {
            "passed" -> CaseStatus.PASSED
            "failed" -> CaseStatus.FAILED
            else -> CaseStatus.SKIPPED
        }

        // File and line come from the first issue only, while the message joins every issue's
        // text, one per line; a case with no issues gets no message.
        val first = issues?.firstOrNull()
        val message = issues?.joinToString("\n") { it.said }?.takeIf { it.isNotEmpty() }
        val compared = if (status == CaseStatus.FAILED) Assertion.of(message) else null

        // Message, expected and actual are kept only for failures, and `0.25` seconds becomes 250
        // ms.
        return TestCase(
            suite = suite.substringAfterLast('.'),
            name = name,
            status = status,
            message = if (status == CaseStatus.FAILED) message else null,
            expected = compared?.first,
            actual = compared?.second,
            file = first?.file?.let(run::relative),
            line = first?.line,
            durationMs = seconds.toDoubleOrNull()?.let { (it * 1000).toLong() },
        )
    }

    /** `-[Bank.Tests testWithdraw]` to `Bank.Tests.testWithdraw`. */
    private fun xcName(written: String) = written.removePrefix("-[").removeSuffix("]").replace(' ', '.')

    private class Issue(val file: String, val line: Int?, val said: String)

    private companion object {

        // Accepts the bracketed Objective-C form or a dotted name, with the time in seconds.
        val XC_CASE = Regex("Test Case '(-\\[[^\\]]+\\]|[\\w.]+)' (passed|failed|skipped) \\(([\\d.]+) seconds\\)")
        val XC_ISSUE = Regex("^(\\S+\\.swift):(\\d+): error: (-\\[[^\\]]+\\]|[\\w.]+) : (.*)$")

        // Swift Testing names its cases by their call.
        val SWIFT_CASE = Regex("Test (\\S+?\\(.*?\\)) (passed|failed) after ([\\d.]+) seconds")
        val SWIFT_SKIPPED = Regex("Test (\\S+?\\(.*?\\)) skipped")
        // The column after the line number is matched but dropped.
        val SWIFT_ISSUE = Regex("Test (\\S+?\\(.*?\\)) recorded an issue at (\\S+?\\.swift):(\\d+):\\d+: (.*)$")
    }
}
