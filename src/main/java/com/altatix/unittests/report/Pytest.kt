package com.altatix.unittests.report

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.coverage.CoverageLaunch
import com.altatix.unittests.coverage.PytestCoverage
import com.altatix.unittests.trace.TraceLaunch
import com.altatix.unittests.trace.TraceLaunches
import com.altatix.unittests.trace.TraceWords
import java.nio.file.Files
import java.nio.file.Path

/** Runs pytest with a JUnit XML report of its own, and selects cases by their node ids. */
class Pytest : TestFramework {
    override val id = "pytest"
    override val label = "pytest"
    override val always = true

    // pytest-cov writes an LCOV report that the coverage import reads.
    override val coverageLaunch = CoverageLaunch(listOf(PytestCoverage.FLAG, "--cov-report=lcov:{out}/coverage.lcov"), "{out}/coverage.lcov")

    override fun traceLaunch(command: TestCommand, words: TraceWords): TraceLaunch? = TraceLaunches.python(command, words)

    override fun runs(command: TestCommand): Boolean {
        val args = command.args
        // Matches a `pytest` executable by its last path part, as in `/usr/bin/pytest`, or a `-m
        // pytest` pair anywhere in the words, as in `python3 -m pytest`.
        return args.firstOrNull()?.substringAfterLast('/') == "pytest" || args.windowed(2).any { it == listOf("-m", "pytest") }
    }

    // -v prints a line a case as it ends, which the live cases read; xunit1 reports carry file and line.
    override fun prepare(command: TestCommand, out: Path): TestCommand {
        // `-vv` as a prefix also covers `-vvv`. A `-v` is added only when none of these is
        // present.
        val verbose = if (command.args.any { it == "-v" || it == "--verbose" || it.startsWith("-vv") }) emptyList() else listOf("-v")
        // `-o` overrides any `junit_family` set in the project's own configuration.
        return command.copy(args = command.args + verbose + listOf("--junitxml=${out.resolve(REPORT)}", "-o", "junit_family=xunit1"))
    }

    override fun read(run: TestRun): TestResults? {
        val report = run.out.resolve(REPORT)
        if (!Files.isRegularFile(report)) return null
        val sections = failures(run.console)
        val cases = JUnitXml.read(report, run::relative, qualified = true)?.map { case ->
            // A failure's own place is the last `file:line:` of its section in the console; the
            // report's line is the 0-based line of the case.
            val module = case.file?.let { run.command.local(it) ?: it }?.removeSuffix(".py")?.replace('/', '.').orEmpty()
            // Drops the module's parts from the dotted suite, then adds the name. Module
            // `tests.test_a` has one dot, so two parts go: `tests.test_a.TestMath` with `test_x`
            // gives `TestMath.test_x`, and a module-level test is just its name.
            val head = (case.suite.split('.').drop(module.count { it == '.' } + 1) + case.name).joinToString(".")
            // The heads leave out the module, and the sections come in the report's order: each
            // failed case takes the first section left with its head.
            val section = sections.indexOfFirst { it.first == head }.takeIf { it >= 0 && case.status == CaseStatus.FAILED }
            // Removing the taken section lets a same-named case from another module take the next
            // one.
            val failed = section?.let { sections.removeAt(it).second }
            // A failure's console place wins. Otherwise the report's 0-based line becomes 1-based.
            case.copy(file = failed?.first?.let(run::relative) ?: case.file, line = failed?.second ?: case.line?.plus(1))
        }
        // An empty report is treated as no report.
        return cases?.takeIf { it.isNotEmpty() }?.let { TestResults(it, "pytest") }
    }

    /** The console's failure sections in order: each one's head (`Class.test`) and its place, if told. */
    private fun failures(console: String): MutableList<Pair<String, Pair<String, Int>?>> {
        val sections = mutableListOf<Pair<String, Pair<String, Int>?>>()
        for (line in console.lines().map(Assertion::plain)) {
            SECTION.matchEntire(line)?.let { sections += it.groupValues[1] to null }
            // Lines before the first section header belong to no section.
            val head = sections.lastOrNull()?.first ?: continue
            // Each place line overwrites the one before, so a section keeps its last.
            PLACE.matchEntire(line)?.let { sections[sections.lastIndex] = head to (it.groupValues[1] to it.groupValues[2].toInt()) }
        }
        return sections
    }

    override fun select(command: TestCommand, case: TestCase, root: Path): List<String>? =
        nodeId(command, case.suite, case.name, case.file)?.let { base(command, root)?.plus(it) }

    override fun selectAll(command: TestCommand, cases: List<TestCase>, root: Path): List<String>? {
        val base = base(command, root) ?: return null
        // One case without a node id voids the whole selection. Repeated ids are given once.
        return base + cases.map { nodeId(command, it.suite, it.name, it.file) ?: return null }.distinct()
    }

    override fun selectSuite(command: TestCommand, suite: String, file: String, root: Path): List<String>? {
        val id = nodeId(command, suite, null, file) ?: return null
        return base(command, root)?.plus(id)
    }

    /** `file::Class::test` from a dotted suite (`tests.test_a.TestMath`) and the root-relative file. */
    private fun nodeId(command: TestCommand, suite: String, name: String?, file: String?): String? {
        val path = file?.takeIf { it.endsWith(".py") }?.let { command.local(it) } ?: return null
        val module = path.removeSuffix(".py").replace('/', '.')
        // The suite must be the module or nested in it: `tests.test_a.TestMath` with
        // `tests/test_a.py` gives `tests/test_a.py::TestMath::test_x`.
        if (suite != module && !suite.startsWith("$module.")) return null
        val classes = suite.removePrefix(module).removePrefix(".").split('.').filter { it.isNotEmpty() }
        return (listOf(path) + classes + listOfNotNull(name)).joinToString("::")
    }

    /** The command without the paths and node ids it named, which the selection replaces. */
    private fun base(command: TestCommand, root: Path): List<String>? {
        // Keeps the words up to a literal `pytest`, so three for `python3 -m pytest`. With no such
        // word, only the first is kept.
        val run = command.args.indexOf("pytest").takeIf { it >= 0 } ?: 0
        val dir = root.resolve(command.cwd)
        if (command.args.any { it == "-k" || it.startsWith("-k=") }) return null
        // Options stay. A plain word goes if it is a node id or names something that exists under
        // the command's folder.
        return command.args.take(run + 1) + command.args.drop(run + 1).filterNot { word ->
            !word.startsWith("-") && ("::" in word || Files.exists(dir.resolve(word)))
        }
    }

    private companion object {
        const val REPORT = "pytest.xml"
        /**
         * A failure section header: the head between runs of at least three underscores.
         */
        val SECTION = Regex("""^_{3,} (.+?) _{3,}$""")
        val PLACE = Regex("""^(\S+\.py):(\d+): .*$""")
    }
}
