/*
 * Checks how framework adapters narrow a test command to chosen cases or to a suite, and how one
 * reads cases from a report. Vitest and Jest build an anchored name pattern plus file arguments
 * relative to the command's folder. Maven and Gradle name class and method, and Deno filters by an
 * exact name.
 */
package com.altatix.unittests.report

import com.altatix.runner.toolchain.TestCommand
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FrameworkSelectionTest {
    @TempDir
    lateinit var root: Path

    /**
     * selector is the full name the JS adapters match on; file is relative to the root, while the
     * command runs in web.
     */
    private val failed = TestCase("math ops", "sub (x)", CaseStatus.FAILED, file = "web/a.test.ts", selector = "math ops sub (x)")

    @Test
    fun `vitest and jest select by the anchored full name and their files`() {
        val vitest = TestCommand("node", "web", listOf("npx", "vitest", "run"))
        val other = TestCase("math ops", "adds", file = "web/b.test.ts", selector = "math ops adds")
        // Files are given relative to web, the command's folder, and both full names sit in one
        // ^(?:…|…)$ group, with the parentheses of sub (x) escaped.
        assertEquals(
            listOf("npx", "vitest", "run", "a.test.ts", "b.test.ts", "-t", "^(?:math ops sub \\(x\\)|math ops adds)$"),
            Vitest().selectAll(vitest, listOf(failed, other), root),
        )
        // A suite selection anchors only the start, so every case whose name begins with math ops
        // matches.
        assertEquals(listOf("npx", "jest", "a.test.ts", "-t", "^math ops "), Jest().selectSuite(TestCommand("node", "web", listOf("npx", "jest")), "math ops", "web/a.test.ts", root))
        // A command with a name filter of its own is not narrowed further.
        assertNull(Jest().select(TestCommand("node", "web", listOf("npx", "jest", "-t", "x")), failed, root))
        // prepare turns bare vitest into vitest --run.
        assertEquals(listOf("npx", "vitest", "--run"), Vitest().prepare(TestCommand("node", ".", listOf("npx", "vitest")), root).args.take(3))
    }

    @Test
    fun `maven and gradle name the failed methods of each class`() {
        val cases = listOf(TestCase("x.ATest", "one()"), TestCase("x.ATest", "two"), TestCase("x.BTest", "three"))
        // The command's own -Dtest is replaced; methods of one class join with +, classes with
        // commas, and the () after one is dropped.
        assertEquals(
            listOf("mvn", "test", "-Dtest=x.ATest#one+two,x.BTest#three"),
            JvmTests().selectAll(TestCommand("maven", ".", listOf("mvn", "test", "-Dtest=x.ATest")), cases, root),
        )
        // Gradle gets one --tests per method, and the command's own --tests filter is dropped.
        assertEquals(
            listOf("./gradlew", ":app:test", "--tests", "x.ATest.one", "--tests", "x.ATest.two", "--tests", "x.BTest.three"),
            JvmTests().selectAll(TestCommand("gradle", ".", listOf("./gradlew", ":app:test", "--tests", "x.ATest")), cases, root),
        )
    }

    @Test
    fun `deno cases from its junit report, selected by a name filter`() {
        val out = Files.createDirectories(root.resolve("out"))
        Files.writeString(out.resolve("deno.xml"), """
            <testsuites name="deno test"><testsuite name="./a_test.ts">
              <testcase name="adds" classname="./a_test.ts" time="0.001" line="2" col="6"></testcase>
              <testcase name="subtracts" classname="./a_test.ts" time="0.002" line="3" col="6">
                <failure message="Uncaught Error: Values are not equal">Error: Values are not equal</failure></testcase>
              <testcase name="group &gt; inner" classname="./a_test.ts" time="0.000" line="6" col="43"></testcase>
            </testsuite></testsuites>
        """.trimIndent())
        val command = TestCommand("deno", ".", listOf("deno", "test"))
        val cases = DenoTest().read(TestRun(command, root, out, 0, ""))!!.cases
        assertEquals(listOf(CaseStatus.PASSED, CaseStatus.FAILED, CaseStatus.PASSED), cases.map { it.status })
        // file loses the ./ of classname, and line comes from the testcase's line attribute.
        assertEquals("a_test.ts" to 3, cases[1].file to cases[1].line)
        assertEquals(listOf("deno", "test", "--filter", "/^subtracts$/", "a_test.ts"), DenoTest().select(command, cases[1], root))
        // No filter is offered for the nested name group > inner.
        assertNull(DenoTest().select(command, cases[2], root))
        // With no deno.xml directly in the output folder, read returns null.
        assertNull(DenoTest().read(TestRun(command, root, root, 0, "")))
    }
}
