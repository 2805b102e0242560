package com.altatix.unittests.report

import com.altatix.runner.toolchain.TestCommand
import java.nio.file.Files
import java.nio.file.Path

/**
 * What Vitest and Jest share: a JSON report of their own written into the run's folder, and `-t` with
 * the anchored full name ("describe title" and the test's title, joined by spaces) to select.
 */
abstract class JavaScriptTests(private val runner: String, private val report: String) : TestFramework {
    override val always = true

    /**
     * The runner may be bare or a path, as "npx jest" or "node_modules/.bin/jest".
     */
    override fun runs(command: TestCommand): Boolean =
        command.args.take(3).any { it == runner || it.endsWith("/$runner") }

    /** The arguments that write the JSON report to [file]. */
    protected abstract fun reporting(file: Path): List<String>

    override fun prepare(command: TestCommand, out: Path): TestCommand =
        command.copy(args = command.args + reporting(out.resolve(report)))

    override fun read(run: TestRun): TestResults? {
        val file = run.out.resolve(report)
        if (!Files.isRegularFile(file)) return null
        return runCatching { JsonFileReader().read(file, run) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { TestResults(it, runner) }
    }

    override fun select(command: TestCommand, case: TestCase, root: Path): List<String>? = selectAll(command, listOf(case), root)

    override fun selectAll(command: TestCommand, cases: List<TestCase>, root: Path): List<String>? {
        // A case without a selector is named by suite and name: "math" and "adds" give "math
        // adds".
        val names = cases.map { it.selector ?: listOf(it.suite, it.name).filter(String::isNotEmpty).joinToString(" ") }.distinct()
        val files = cases.mapNotNull { it.file?.let { file -> command.local(file) } }.distinct()
        // For two cases: "^(?:math adds|math subtracts)$".
        return named(command, files, "^(?:" + names.joinToString("|", transform = ::escape) + ")$")
    }

    override fun selectSuite(command: TestCommand, suite: String, file: String, root: Path): List<String>? =
        named(command, listOfNotNull(command.local(file)), "^" + escape(suite) + " ")

    private fun named(command: TestCommand, files: List<String>, pattern: String): List<String>? {
        // A command that already filters by name is not narrowed further.
        if (command.args.any { it == "-t" || it.startsWith("--testNamePattern") }) return null
        // A command that already names its files keeps them; else the cases' files narrow the run.
        val named = command.args.drop(command.args.indexOfFirst { it == runner || it.endsWith("/$runner") } + 1)
            .any { !it.startsWith("-") && it != "run" }
        // Vitest's "run" subcommand does not count as a named file.
        return command.args + (if (named) emptyList() else files) + listOf("-t", pattern)
    }

    /**
     * escape also escapes "/", so a pattern can sit inside /…/; "a.b (x)" becomes "a\.b \(x\)".
     */
    companion object {
        /** [text] as a JavaScript regular expression that matches it literally. */
        fun escape(text: String): String = text.replace(Regex("""[.*+?^${'$'}{}()|\[\]\\/]""")) { "\\" + it.value }
    }
}
