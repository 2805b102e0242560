/*
 * Runs `node --test` with two reporters, spec on stdout and TAP into `node.tap`, then reads the
 * TAP file line by line into `TestCase` records. The parser keeps a stack of subtest names indexed
 * by indentation depth (four spaces per level). It also reads each test point's YAML block and
 * skips points whose type is "suite". Selections add a `--test-name-pattern` right after `--test`,
 * built from each case's own name.
 */
package com.altatix.unittests.report

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.trace.TraceLaunch
import com.altatix.unittests.trace.TraceLaunches
import com.altatix.unittests.trace.TraceWords
import java.nio.file.Files
import java.nio.file.Path

/**
 * Node's own runner, `node --test`: the spec reporter prints the live cases and a TAP report, whose
 * nesting names each case's suites and whose YAML blocks hold the failure, is read at the end.
 */
class NodeTest : TestFramework {
    override val id = "node"
    override val label = "node --test"
    override val always = true

    override fun traceLaunch(command: TestCommand, words: TraceWords): TraceLaunch? = TraceLaunches.node(command, words)

    override fun runs(command: TestCommand) = command.args.firstOrNull() == "node" && "--test" in command.args

    override fun prepare(command: TestCommand, out: Path): TestCommand {
        // A command that already picks its reporters is left as it is; unless it writes `node.tap`
        // itself, `read` then finds no report and returns null.
        if (command.args.any { it.startsWith("--test-reporter") }) return command
        // The reporters go right after `--test`: `[node, --test, a.js]` gives test = 2, so they
        // end up between `--test` and `a.js`.
        val test = command.args.indexOf("--test") + 1
        val reporters = listOf(
            "--test-reporter=spec", "--test-reporter-destination=stdout",
            "--test-reporter=tap", "--test-reporter-destination=${out.resolve(REPORT)}",
        )
        return command.copy(args = command.args.take(test) + reporters + command.args.drop(test))
    }

    override fun read(run: TestRun): TestResults? {
        val file = run.out.resolve(REPORT)
        if (!Files.isRegularFile(file)) return null
        return cases(Files.readAllLines(file), run).takeIf { it.isNotEmpty() }?.let { TestResults(it, "node") }
    }

    private fun cases(lines: List<String>, run: TestRun): List<TestCase> {
        val cases = mutableListOf<TestCase>()
        val suites = mutableListOf<String>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i++]
            // Depth counts steps of four leading spaces, so a line indented by 8 spaces is at
            // depth 2.
            val depth = (line.length - line.trimStart().length) / 4
            SUBTEST.matchEntire(line.trim())?.let {
                // A subtest at depth d first cuts the stack to d names; for example [A, B] with a
                // depth-1 subtest C becomes [A, C].
                while (suites.size > depth) suites.removeLast()
                suites += it.groupValues[1]
            }
            // Plan lines, comments and other lines that are not test points are passed over here.
            val point = POINT.matchEntire(line.trim()) ?: continue
            // The point's YAML block follows it, two spaces further in, between `---` and `...`.
            val fields = HashMap<String, String>()
            if (lines.getOrNull(i)?.trim() == "---") {
                var key: String? = null
                while (++i < lines.size && lines[i].trim() != "...") {
                    val field = FIELD.matchEntire(lines[i].trim())
                    // A key must sit at exactly depth*4+2 spaces; deeper lines extend the last
                    // key's value, with a `|-` marker removed. For example "error: |-" then "boom"
                    // gives "boom".
                    if (field != null && lines[i].length - lines[i].trimStart().length == depth * 4 + 2) {
                        key = field.groupValues[1]
                        fields[key] = field.groupValues[2].trim().removeSurrounding("'")
                    } else if (key != null) {
                        fields[key] = (fields[key].orEmpty().removePrefix("|-") + "\n" + lines[i].trim()).trim()
                    }
                }
                // Steps past the closing "..." line.
                i++
            }
            // Node also reports a point for each suite; dropping it leaves only the cases.
            if (fields["type"] == "suite") continue
            // The point's own Subtest name sits at index depth, so taking depth names leaves only
            // the suites around it.
            val owners = suites.take(depth)
            val status = when {
                point.groupValues[3].isNotEmpty() -> CaseStatus.SKIPPED
                point.groupValues[1].isEmpty() -> CaseStatus.PASSED
                else -> CaseStatus.FAILED
            }
            val failed = status == CaseStatus.FAILED
            // The first project frame in the stack sets the file and line, and the `location`
            // field is used only when the stack has none.
            val place = (fields["stack"]?.let(FRAME::find) ?: fields["location"]?.let(FRAME::find))
            cases += TestCase(
                suite = owners.joinToString(" "),
                name = point.groupValues[2],
                status = status,
                message = fields["error"]?.takeIf { failed },
                expected = fields["expected"]?.takeIf { failed },
                actual = fields["actual"]?.takeIf { failed },
                file = place?.groupValues?.get(1)?.removePrefix("file://")?.let(run::relative),
                line = place?.groupValues?.get(2)?.toIntOrNull(),
                durationMs = fields["duration_ms"]?.toDoubleOrNull()?.toLong(),
                selector = (owners + point.groupValues[2]).joinToString(" "),
            )
        }
        return cases
    }

    // Node matches the pattern against each test's own name, and runs every case of a matching suite.
    override fun select(command: TestCommand, case: TestCase, root: Path) = selectAll(command, listOf(case), root)

    /**
     * Only each case's own name goes into the pattern, so any test in any suite with one of these
     * names matches as well.
     */
    override fun selectAll(command: TestCommand, cases: List<TestCase>, root: Path): List<String>? =
        named(command, "^(?:" + cases.map { it.name }.distinct().joinToString("|", transform = JavaScriptTests::escape) + ")$")

    // The suite's full name joins its titles with spaces, so each tail of it may be its own title.
    override fun selectSuite(command: TestCommand, suite: String, file: String, root: Path): List<String>? {
        val words = suite.split(' ')
        // For example "outer inner" gives the titles "outer inner" and "inner", so the pattern is
        // ^(?:outer inner|inner)$.
        val titles = words.indices.map { words.drop(it).joinToString(" ") }
        return named(command, "^(?:" + titles.joinToString("|", transform = JavaScriptTests::escape) + ")$")
    }

    private fun named(command: TestCommand, pattern: String): List<String>? {
        // A command that already has a name pattern gets no selection, and null is returned.
        if (command.args.any { it.startsWith("--test-name-pattern") }) return null
        val test = command.args.indexOf("--test") + 1
        return command.args.take(test) + "--test-name-pattern=$pattern" + command.args.drop(test)
    }

    private companion object {
        const val REPORT = "node.tap"
        val SUBTEST = Regex("""^# Subtest: (.*)$""")
        /**
         * For example "not ok 3 - adds # SKIP slow" gives the groups "not ", "adds" and " # SKIP
         * slow".
         */
        val POINT = Regex("""^(not )?ok \d+ - (.*?)(\s+# (?:SKIP|TODO)\b.*)?$""")
        /**
         * Splits a YAML line into its key and the rest, which may be empty when the value begins
         * on the next lines.
         */
        val FIELD = Regex("""^(\w+): ?(.*)$""")

        // The first frame in a file of the project, not in node's own modules.
        val FRAME = Regex("""((?:file://)?/[^\s():']+):(\d+):\d+""")
    }
}
