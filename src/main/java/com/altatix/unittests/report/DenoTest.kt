package com.altatix.unittests.report

import com.altatix.runner.toolchain.TestCommand
import java.nio.file.Files
import java.nio.file.Path

/** `deno test`, read from the JUnit report it writes beside its console. */
class DenoTest : TestFramework {
    override val id = "deno"
    override val label = "deno test"
    override val always = true

    /**
     * Only commands that begin exactly "deno test", not a wrapper around it.
     */
    override fun runs(command: TestCommand) = command.args.take(2) == listOf("deno", "test")

    /**
     * A user's own --junit-path is kept; read then finds a report only if it points at deno.xml in
     * the run's folder. Else the flag goes right after "deno test".
     */
    override fun prepare(command: TestCommand, out: Path): TestCommand =
        if (command.args.any { it.startsWith("--junit-path") }) command
        else command.copy(args = command.args.take(2) + "--junit-path=${out.resolve(REPORT)}" + command.args.drop(2))

    // Each case's suite in the report is its file; a step is named "test > step".
    override fun read(run: TestRun): TestResults? {
        val report = run.out.resolve(REPORT)
        if (!Files.isRegularFile(report)) return null
        val cases = JUnitXml.read(report, run::relative, qualified = true)?.map {
            // qualified keeps the suite, the file path, whole; it becomes the case's file and the
            // suite is cleared.
            it.copy(suite = "", file = run.relative(it.suite), selector = it.name)
        }
        return cases?.takeIf { it.isNotEmpty() }?.let { TestResults(it, "deno") }
    }

    override fun select(command: TestCommand, case: TestCase, root: Path): List<String>? {
        // A step cannot be run without the test around it, which the filter does not name.
        if (" > " in case.name || command.args.any { it.startsWith("--filter") }) return null
        // Any non-option argument after "deno test" means the command names its files, so the
        // case's file is not added.
        val named = command.args.drop(2).any { !it.startsWith("-") }
        val file = case.file?.let { command.local(it) ?: it }
        // The filter is anchored, as "/^adds$/", so "adds twice" does not also run.
        return command.args + listOf("--filter", "/^${JavaScriptTests.escape(case.name)}$/") + listOfNotNull(file.takeIf { !named })
    }

    private companion object {
        const val REPORT = "deno.xml"
    }
}
