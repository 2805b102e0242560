package com.altatix.unittests.report

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.trace.TraceLaunches
import com.altatix.unittests.trace.TraceWords
import java.nio.file.Path

class Unittest : TestFramework {
    override val id = "unittest"
    override val label = "unittest"
    override val always = false

    override fun traceLaunch(command: TestCommand, words: TraceWords) =
        TraceLaunches.python(command, words)


    override fun runs(command: TestCommand) =
        command.args.windowed(2).any { it == listOf("-m", "unittest") }

    override fun prepare(command: TestCommand, out: Path): TestCommand {
        // Verbose output is required because read() parses only the "name (suite) ... status"
        // lines that -v prints.
        if ("-v" in command.args) return command
        // The index of the "-m unittest" pair plus 2 is the first argument after "unittest"; when
        // the pair is absent, indexOfFirst gives -1 and insertion lands at index 1.
        val run = command.args.windowed(2).indexOfFirst { it == listOf("-m", "unittest") } + 2
        // The "discover" subcommand must stay directly after "unittest", so "-v" goes after it
        // instead.
        val insertAt = if (command.args.getOrNull(run) == "discover") run + 1 else run
        return command.copy(args = command.args.take(insertAt) + "-v" + command.args.drop(insertAt))
    }

    override fun select(command: TestCommand, case: TestCase, root: Path): List<String>? {
        val run = command.args.indexOf("unittest")
        val id = case.selector ?: return null
        // A selector cannot be appended after runner options such as "-k" or "discover -s", so
        // those commands are not re-runnable per test.
        if (run < 1 || command.args.drop(run + 1).any { it.startsWith('-') }) return null
        return command.args.take(run + 1) + id
    }

    // A batch re-run is the shared runner prefix plus each test's selector, without duplicates.
    // Any un-selectable member makes the whole batch null.
    override fun selectAll(command: TestCommand, cases: List<TestCase>, root: Path): List<String>? =
        cases.map { select(command, it, root) ?: return null }
            .let { each -> each.firstOrNull()?.dropLast(1)?.let { prefix -> prefix + each.map { it.last() }.distinct() } }

    // unittest names a suite by its dotted path (`pkg.module.Class`); append it after the runner
    // args so unittest runs just that suite.
    override fun selectSuite(command: TestCommand, suite: String, file: String, root: Path): List<String>? {
        val run = command.args.indexOf("unittest")
        if (run < 1 || suite.isBlank() || suite.startsWith('-')) return null
        if (command.args.drop(run + 1).any { it.startsWith('-') }) return null
        return command.args.take(run + 1) + suite
    }

    override fun read(run: TestRun): TestResults? {
        val lines = run.console.lines().map { Assertion.plain(it) }
        val frames = blocks(lines)
        val cases = lines.mapNotNull { CASE.find(it) }.map { m ->
            val method = m.groupValues[1]
            // The dotted name in parentheses may end with the method itself; strip it so the suite
            // is the class path, e.g. "pkg.mod.Cls.test_a" with method "test_a" becomes
            // "pkg.mod.Cls".
            val suite = m.groupValues[2].removeSuffix(".$method")
            val status = when {
                // "unexpected success" falls through to FAILED.
                m.groupValues[3] == "ok" || m.groupValues[3] == "expected failure" -> CaseStatus.PASSED
                m.groupValues[3].startsWith("skipped") -> CaseStatus.SKIPPED
                else -> CaseStatus.FAILED
            }
            // Failure blocks are keyed by "method suite" exactly as blocks() builds them, so a
            // case with no FAIL/ERROR block gets an empty frame list.
            val frame = frames["$method ${m.groupValues[2]}"].orEmpty()
            val location = frame.lastNotNullOf { FRAME.find(it) }
            // The non-indented lines after a traceback block's last frame are the exception message,
            // so a string comparison keeps its diff lines under the "a != b" line.
            val message = frame.takeLastWhile { !it.startsWith(" ") }.joinToString("\n").trim().ifEmpty { null }
            val assertion = if (status == CaseStatus.FAILED) Assertion.of(message) else null
            TestCase(
                suite.substringAfterLast('.'),
                method,
                status,
                if (status == CaseStatus.FAILED) message else null,
                assertion?.first,
                assertion?.second,
                location?.groupValues?.get(1)?.let(run::relative),
                location?.groupValues?.get(2)?.toIntOrNull(),
                selector = "$suite.$method",
            )
        }
        // No parsed cases yields null instead of empty results.
        return cases.takeIf { it.isNotEmpty() }?.let { TestResults(it, "unittest") }
    }

    private fun blocks(lines: List<String>): Map<String, List<String>> {
        val out = HashMap<String, MutableList<String>>()
        var current: MutableList<String>? = null
        for (ln in lines) {
            val head = BLOCK.matchEntire(ln)
            when {
                head != null -> current = out.getOrPut("${head.groupValues[1]} ${head.groupValues[2]}") { mutableListOf() }
                // A "=====" separator starts the next block's header, so lines before the next
                // BLOCK match are dropped.
                ln.startsWith("=====") -> current = null
                ln.startsWith("-----") -> {}
                ln.startsWith("Ran ") -> current = null
                else -> current?.add(ln)
            }
        }
        return out
    }

    // Last element (searching from the end) for which transform yields non-null, or null if none.
    private fun <T, R> List<T>.lastNotNullOf(transform: (T) -> R?): R? {
        for (item in asReversed()) transform(item)?.let { return it }
        return null
    }

    private companion object {
        val CASE = Regex("""^(\w+) \(([\w.]+)\)(?:.*?)\.\.\. (ok|FAIL|ERROR|skipped.*|expected failure|unexpected success)\s*$""")
        val BLOCK = Regex("""^(?:FAIL|ERROR): (\w+) \(([\w.]+)\)\s*$""")
        // first line of the `File "…", line N, in …` frame; the exception line follows at col 0
        val FRAME = Regex("""^\s*File "([^"]+)", line (\d+)""")
    }
}
