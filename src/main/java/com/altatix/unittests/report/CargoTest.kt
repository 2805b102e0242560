package com.altatix.unittests.report

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.trace.TraceLaunch
import com.altatix.unittests.trace.TraceLaunches
import com.altatix.unittests.trace.TraceWords
import java.nio.file.Path

/**
 * Cargo's test harness, read from the console. Each result line has a form,
 * `test mod::name ... ok`, but the assertion diff belongs to the case, not the
 * line, so the harness's captured output is reassembled into per-test sections
 * and the failure is read from there.
 */
internal class CargoTest : TestFramework {
    override val id = "cargo"

    override val label = "cargo test"

    override val always = true

    override fun runs(command: TestCommand): Boolean =
        command.args.take(2) == listOf("cargo", "test")

    override fun traceLaunch(command: TestCommand, words: TraceWords): TraceLaunch? = TraceLaunches.lldb("cargo", command, words)

    override fun select(command: TestCommand, case: TestCase, root: Path): List<String>? {
        // Cargo's positional argument is a substring filter over the libtest ids,
        // which it prints in this form, so `--exact` after `--` makes it match
        // this one test only.
        val selector = case.selector ?: listOf(case.suite, case.name).filter { it.isNotEmpty() }.joinToString("::")
        // A selector starting with a dash would be read by cargo as an option, not a filter.
        if (selector.isEmpty() || selector.startsWith("-")) return null
        val prefix = narrowed(command, selector) ?: return null
        return prefix + listOf(selector, "--", "--exact")
    }

    // Run only the selected suite, but keep the command's own options (a
    // package, features or target) in force. `--exact` would match a module and
    // nothing inside it, so the subtree is selected by its `suite::` prefix.
    override fun selectSuite(command: TestCommand, suite: String, file: String, root: Path): List<String>? {
        // An empty or dash-led suite would either match everything or be taken as an option.
        if (suite.isEmpty() || suite.startsWith("-")) return null
        val prefix = narrowed(command, "$suite::") ?: return null
        return prefix + "$suite::"
    }

    /**
     * The command with its own positional name stripped, so a replacement
     * filter can be substituted in. A command with `--` or more than one
     * positional name is declined, as is one whose name is not part of the new
     * filter. A value-taking flag's value follows it: `--test integration`
     * names a target, not a filter.
     */
    private fun narrowed(command: TestCommand, filter: String): List<String>? {
        val args = command.args.drop(2)
        val kept = command.args.take(2).toMutableList()
        var named: String? = null
        var i = 0
        while (i < args.size) {
            val argument = args[i]
            when {
                // Arguments after `--` go to the test binary, where a new filter and `--exact`
                // could clash with the user's own, so such commands are not narrowed.
                argument == "--" -> return null
                argument in VALUED -> {
                    kept += argument
                    // At the end of the arguments the flag is kept alone; the extra step past its
                    // value still ends the loop.
                    args.getOrNull(i + 1)?.let(kept::add)
                    i += 1
                }

                // A second bare word means two filters; the replacement cannot stand in for both,
                // so the command is declined.
                !argument.startsWith("-") -> if (named == null) named = argument else return null
                else -> kept += argument
            }
            i += 1
        }
        // The original name is dropped, not combined; it must lie inside the new filter so the
        // narrowed run never widens the command. With `cargo test parse` and filter
        // `parse::tokens::empty`, the prefix is kept; with `cargo test lexer`, it is declined.
        return kept.takeIf { named == null || filter.contains(named) }
    }

    override fun read(run: TestRun): TestResults? {
        val lines = run.console.lines().map(Assertion::plain)
        val sections = sections(lines)
        val cases = joined(lines).mapNotNull { line ->
            CASE.matchEntire(line)?.let { result ->
                val name = result.groupValues[1]
                val status =
                    when (result.groupValues[2]) {
                        "ok" -> CaseStatus.PASSED
                        "FAILED" -> CaseStatus.FAILED
                        else -> CaseStatus.SKIPPED
                    }
                // A passing test with no captured output has no section, so it gets an empty body.
                val body = sections[name].orEmpty()
                // The location comes from the first panic in the section, even when the message is
                // taken from later lines.
                val where = body.firstNotNullOfOrNull(PANIC::find)
                val rawMessage =
                    if (status != CaseStatus.FAILED) {
                        null
                    } else {
                        // The message is the text after the panic line up to the backtrace
                        // `note:`; if that is empty, the quoted message inside the panic line is
                        // used instead.
                        body
                            .dropWhile { PANIC.find(it) == null }
                            .drop(1)
                            .takeWhile { !it.startsWith("note:") }
                            .joinToString("\n")
                            .trim()
                            .ifEmpty { where?.groupValues?.get(1) }
                    }
                // Only failures are searched for an expected and actual pair, so a passing test's
                // printed output never turns into a diff.
                val diff = body.takeIf { status == CaseStatus.FAILED }?.joinToString("\n")?.let(Assertion::of)
                TestCase(
                    suite = name.substringBeforeLast("::", ""),
                    name = name.substringAfterLast("::"),
                    status = status,
                    message = rawMessage,
                    expected = diff?.first,
                    actual = diff?.second,
                    file = where?.groupValues?.get(2)?.let(run::relative),
                    line = where?.groupValues?.get(3)?.toIntOrNull(),
                )
            }
        }
        // No result lines means the console was not harness output, so null is returned rather
        // than an empty report.
        return cases.takeIf { it.isNotEmpty() }?.let { TestResults(it, "cargo") }
    }

    /**
     * Re-join console output into one line per result. When a test's output is
     * printed between its `test name ...` line and its outcome word, the outcome
     * is joined back onto the line that started it. A complete result line or
     * the `test result:` summary closes the open one.
     */
    private fun joined(lines: List<String>): List<String> {
        val out = ArrayList<String>(lines.size)
        var open: String? = null
        for (line in lines) {
            val outcome = OUTCOME.matchEntire(line)
            when {
                // Only a bare outcome word closes a pending line; a stray `ok` with nothing open
                // passes through unchanged.
                open != null && outcome != null -> {
                    out += "test $open ... ${line.trim()}"
                    open = null
                }

                CASE.matches(line) -> {
                    open = null
                    out += line
                }

                else -> {
                    // The summary starts with `test`, so it must close any open line before it can
                    // be mistaken for a result.
                    if (line.startsWith("test result:")) open = null
                    out += line
                    // A started line that did not match CASE is remembered, so an outcome printed
                    // after the test's own output is joined back onto it.
                    STARTED.matchEntire(line)?.let { open = it.groupValues[1] }
                }
            }
        }
        return out
    }

    /**
     * Collects each test's captured output under its name, from its
     * `---- name stdout ----` header up to the next header, `failures:` or the
     * `test result:` summary.
     */
    private fun sections(lines: List<String>): Map<String, List<String>> {
        val found = LinkedHashMap<String, MutableList<String>>()
        var current: MutableList<String>? = null
        for (line in lines) {
            val start = SECTION.matchEntire(line)
            if (start != null) {
                // A repeated header appends to the same list, so output split across headers stays
                // together.
                current = found.getOrPut(start.groupValues[1]) { ArrayList() }
            } else if (line == "failures:" || line.startsWith("test result:")) {
                current = null
            } else {
                current?.add(line)
            }
        }
        return found
    }

    companion object {
        // Cargo flags that take their value as the next word, so that value is
        // not read as the test name filter.
        val VALUED = setOf(
            "--test",
            "--bin",
            "--example",
            "--bench",
            "-p",
            "--package",
            "--features",
            "-F",
            "--target",
            "--manifest-path",
            "-j",
            "--jobs",
            "--profile",
        )

        // A whole `test <path> ... <outcome>` line.
        val CASE = Regex("""^test (\S+) \.\.\. (ok|FAILED|ignored)(?:,.*)?$""")
        val STARTED = Regex("""^test (\S+) \.\.\. .*$""")
        val OUTCOME = Regex("""^\s*(ok|FAILED|ignored)(?:, .*)?$""")
        val SECTION = Regex("""^---- (\S+) stdout ----$""")

        // The optional message, then the file and line of the panic. A panic
        // without a quoted message still yields its location.
        val PANIC = Regex("""panicked at (?:'(.*)', )?([^\s:']+):(\d+):\d+""")
    }
}
