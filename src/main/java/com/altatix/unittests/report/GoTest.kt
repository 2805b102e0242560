/*
 * Turns `go test` runs into test results: it recognizes the command, adds verbose output, builds
 * narrowed commands to re-run one or several cases, and parses the console into TestCase records.
 * prepare has to come before read, because read needs the RUN/CONT and `---` lines that only
 * verbose output prints. Cases are collected with an empty suite and get their package once the
 * next package verdict line arrives.
 */
package com.altatix.unittests.report

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.coverage.CoverageLaunch
import com.altatix.unittests.trace.TraceLaunch
import com.altatix.unittests.trace.TraceLaunches
import com.altatix.unittests.trace.TraceWords
import java.nio.file.Path

/** Runs `go test` and reads its verbose output. */
class GoTest : TestFramework {
    override val id = "go"
    override val label = "Go test"
    override val always = true
    override val coverageLaunch =
        CoverageLaunch(listOf("-coverprofile={out}/go.coverprofile"), "{out}/go.coverprofile")

    override fun traceLaunch(command: TestCommand, words: TraceWords): TraceLaunch? = TraceLaunches.go(command, words)

    /**
     * Matches only when the first two arguments are exactly go and test.
     */
    override fun runs(command: TestCommand) = command.args.take(2) == listOf("go", "test")

    // Add -v so test names and results appear in the output.
    override fun prepare(command: TestCommand, out: Path): TestCommand =
        if ("-v" in command.args) {
            command
        } else {
            // Inserts -v right after `go test`, so `go test ./pkg` becomes `go test -v ./pkg`.
            command.copy(args = command.args.take(2) + "-v" + command.args.drop(2))
        }

    // Only a plain `go test` with a package suite can be narrowed to one case.
    override fun select(command: TestCommand, case: TestCase, root: Path): List<String>? {
        // The suite becomes the package argument, so it cannot be blank or look like a flag.
        if (case.suite.isBlank() || case.suite.startsWith('-')) return null
        // The narrowed command is rebuilt from scratch, so any extra flag in the original would be
        // lost; such commands get null.
        if (command.args.drop(2).any { it.startsWith('-') }) return null
        // Each subtest level is anchored on its own, so TestA/sub becomes ^TestA$/^sub$.
        val pattern = case.name.split('/').joinToString("/") { "^${Regex.escape(it)}$" }
        return listOf("go", "test", "-run", pattern, case.suite)
    }

    // One -run alternation covers the cases of a single package whose names
    // have no subtest parts.
    override fun selectAll(command: TestCommand, cases: List<TestCase>, root: Path): List<String>? {
        // A single case goes through select, which also handles subtest names.
        if (cases.size == 1) return select(command, cases.single(), root)
        val packages = cases.map { it.suite }.distinct()
        val pkg = packages.singleOrNull() ?: return null
        if (cases.any { '/' in it.name }) return null
        // Only select's checks on the command and suite matter here; its result is discarded.
        select(command, cases.first(), root) ?: return null
        // Duplicate names collapse, so TestA, TestB and TestA give ^TestA$|^TestB$.
        val pattern = cases.map { it.name }.distinct().joinToString("|") { "^${Regex.escape(it)}$" }
        return listOf("go", "test", "-run", pattern, pkg)
    }

    // Verbose output interleaves the package's concurrent tests, so attribute
    // each logged line to the most recent RUN/CONT line.
    override fun read(run: TestRun): TestResults? {
        val cases = ArrayList<TestCase>()
        val said = HashMap<String, MutableList<String>>()
        // Log lines that come before the first RUN/CONT line have no owner and are dropped.
        var running: String? = null
        val consoleLines = run.console.lines().map(Assertion::plain)
        // Index of the first case that has no package yet.
        var packaged = 0

        fun assign(first: Int, suite: String) {
            for (i in first until cases.size) cases[i] = cases[i].copy(suite = suite)
        }

        for (line in consoleLines) {
            RUN.matchEntire(line)?.let { running = it.groupValues[2] }
            LOGGED.matchEntire(line)?.let { hit -> running?.let { said.getOrPut(it) { mutableListOf() } += hit.value.trim() } }
            ENDED.matchEntire(line)?.let { m ->
                val name = m.groupValues[2]
                val lines = said[name].orEmpty()
                // Stored lines were trimmed, and LOGGED requires leading whitespace, so the indent
                // is restored; the first match supplies the file and line.
                val place = lines.firstNotNullOfOrNull { LOGGED.matchEntire("    $it") }
                val status = when (m.groupValues[1]) {
                    "PASS" -> CaseStatus.PASSED
                    "FAIL" -> CaseStatus.FAILED
                    else -> CaseStatus.SKIPPED
                }
                val message = lines.mapNotNull { LOGGED.matchEntire("    $it")?.groupValues?.get(3) }
                    .joinToString("\n").ifEmpty { null }
                val compared = if (status == CaseStatus.FAILED) Assertion.of(message) else null
                cases += TestCase(
                    suite = "",
                    name = name,
                    status = status,
                    message = if (status == CaseStatus.FAILED) message else null,
                    expected = compared?.first,
                    actual = compared?.second,
                    file = place?.groupValues?.get(1),
                    line = place?.groupValues?.get(2)?.toIntOrNull(),
                    durationMs = m.groupValues[3].toDoubleOrNull()?.let { (it * 1000).toLong() },
                )
            }
            // The package verdict line names the package of the cases read since the previous one.
            PACKAGE.matchEntire(line)?.let { m ->
                assign(packaged, m.groupValues[2])
                // Cases read after this point wait for the next verdict line.
                packaged = cases.size
            }
        }
        // Output with no recognized case gives null, not an empty result.
        return cases.takeIf { it.isNotEmpty() }?.let { TestResults(it, "go") }
    }

    private companion object {
        val RUN = Regex("""^=== (RUN|CONT)\s+(\S+)\s*$""")
        val ENDED = Regex("""^\s*--- (PASS|FAIL|SKIP): (\S+) \(([\d.]+)s\)\s*$""")
        val LOGGED = Regex("""^\s+([\w./-]+\.go):(\d+): (.*)$""")
        /**
         * A verdict line must name a package after ok or FAIL, so a bare FAIL line does not match.
         */
        val PACKAGE = Regex("""^(ok|FAIL)\s+(\S+)(?:\s+.*)?$""")
    }
}
