/*
 * Checks readers for TRX, TAP and JUnit XML report files, the unittest console reader, and the
 * live line parser that collects cases from cargo and go output as it streams. Each test feeds a
 * small fixture and compares the cases' names, statuses, messages, expected and actual values and
 * source places. Malformed fixtures expect an exception or null.
 */
package com.altatix.unittests.report

import com.altatix.runner.toolchain.TestCommand
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ReportReadersTest {
    @TempDir
    lateinit var dir: Path

    private fun file(name: String, text: String) = Files.writeString(dir.resolve(name), text.trimIndent())

    /**
     * A getter, so each use builds a fresh run over dir with an empty console; the unittest test
     * copies it with its own console.
     */
    private val run get() = TestRun(TestCommand("custom", ".", listOf("true")), dir, dir, 0, "")

    @Test
    fun `trx results carry outcome and message`() {
        val cases = TrxFileReader().read(file("r.trx", """
            <TestRun xmlns="http://microsoft.com/schemas/VisualStudio/TeamTest/2010"><Results>
              <UnitTestResult testName="Adds" outcome="Passed"/>
              <UnitTestResult testName="Subtracts" outcome="Failed"><Output><ErrorInfo><Message>Assert.AreEqual failed</Message></ErrorInfo></Output></UnitTestResult>
              <UnitTestResult testName="Later" outcome="NotExecuted"/>
            </Results></TestRun>
        """), run)
        // outcome NotExecuted maps to SKIPPED.
        assertEquals(listOf(CaseStatus.PASSED, CaseStatus.FAILED, CaseStatus.SKIPPED), cases.map { it.status })
        assertEquals("Assert.AreEqual failed", cases[1].message)
        // A file whose root is not a TRX TestRun is rejected.
        assertFailsWith<IllegalArgumentException> { TrxFileReader().read(file("other.trx", "<Other/>"), run) }
    }

    @Test
    fun `tap points and the plan`() {
        val cases = TapFileReader().read(file("r.tap", """
            TAP version 13
            1..3
            ok 1 - adds
            not ok 2 - subtracts
            ok 3 # SKIP later
        """), run)
        // A point with no description is named Point followed by its number.
        assertEquals(listOf("adds", "subtracts", "Point 3"), cases.map { it.name })
        assertEquals(listOf(CaseStatus.PASSED, CaseStatus.FAILED, CaseStatus.SKIPPED), cases.map { it.status })
        // The plan promises 2 points but only 1 is reported, so the file is refused; a Bail out!
        // line is refused too.
        assertFailsWith<IllegalArgumentException> { TapFileReader().read(file("short.tap", "1..2\nok 1"), run) }
        assertFailsWith<IllegalArgumentException> { TapFileReader().read(file("bail.tap", "1..1\nBail out! db down"), run) }
    }

    @Test
    fun `junit xml shows one suite for a class whose cases pass and fail`() {
        val report = file("TEST-a.xml", """
            <testsuite name="com.x.CalcTest">
              <testcase classname="com.x.CalcTest" name="adds" time="0.25"/>
              <testcase classname="com.x.CalcTest" name="subtracts" time="0.1">
                <failure message="expected: &lt;1&gt; but was: &lt;2&gt;">org.opentest4j.AssertionFailedError
                  at com.x.CalcTest.subtracts(CalcTest.java:12)</failure>
              </testcase>
            </testsuite>
        """)
        val short = JUnitXml.read(report)!!
        // The suite is the class name without its package unless qualified is set.
        assertEquals(setOf("CalcTest"), short.map { it.suite }.toSet())
        assertEquals(setOf("com.x.CalcTest"), JUnitXml.read(report, qualified = true)!!.map { it.suite }.toSet())
        val failed = short[1]
        // expected and actual are taken from the failure message expected: <1> but was: <2>.
        assertEquals("1" to "2", failed.expected to failed.actual)
        // File and line come from the stack frame CalcTest.java:12.
        assertEquals("CalcTest.java" to 12, failed.file to failed.line)
        assertEquals("com.x.CalcTest#subtracts", failed.selector)
        // time 0.25 seconds becomes 250 ms.
        assertEquals(250L, short[0].durationMs)
        // Unclosed XML yields null rather than an exception.
        assertNull(JUnitXml.read(file("TEST-bad.xml", "<testsuite><testcase")))
    }

    @Test
    fun `unittest failure keeps the diff lines under its message and their pair`() {
        val console = """
            test_s (test_u.T.test_s) ... FAIL

            ======================================================================
            FAIL: test_s (test_u.T.test_s)
            ----------------------------------------------------------------------
            Traceback (most recent call last):
              File "test_u.py", line 5, in test_s
                self.assertEqual('a', 'b')
            AssertionError: 'a' != 'b'
            - a
            + b

            ----------------------------------------------------------------------
            Ran 1 test in 0.001s
        """.trimIndent()
        val failed = Unittest().read(run.copy(console = console))!!.cases.single()
        // The message runs from the AssertionError line through the - and + diff lines, ending at
        // the blank line.
        assertEquals("AssertionError: 'a' != 'b'\n- a\n+ b", failed.message)
        // In 'a' != 'b' the first value is read as actual and the second as expected.
        assertEquals("'b'" to "'a'", failed.expected to failed.actual)
    }

    @Test
    fun `live cargo case split from its outcome`() {
        val live = LiveCases()
        // With --nocapture the test's own output stands between its name and its outcome.
        live.feed("test parse::tokens ... printed by the test")
        // feed returns true once the waiting case gets its outcome; parse::tokens splits into
        // suite parse and name tokens.
        assertEquals(true, live.feed("ok"))
        assertEquals(TestCase("parse", "tokens", CaseStatus.PASSED), live.cases.single())
        // A stray outcome word with no case waiting is not a case.
        assertEquals(false, live.feed("ok"))
    }

    @Test
    fun `live go cases take the package line that follows them`() {
        val live = LiveCases()
        live.feed("--- PASS: TestA (0.25s)")
        live.feed("--- FAIL: TestB (0.00s)")
        // The package summary line closes the cases before it, giving both TestA and TestB the
        // calc package.
        assertEquals(true, live.feed("FAIL\texample.com/m/calc\t0.003s"))
        live.feed("--- PASS: TestC (0.01s)")
        // TestC takes the next package line, other.
        live.feed("ok  \texample.com/m/other\t0.002s")
        assertEquals(
            listOf("example.com/m/calc", "example.com/m/calc", "example.com/m/other"),
            live.cases.map { it.suite },
        )
        // (0.25s) becomes 250 ms.
        assertEquals(250L, live.cases[0].durationMs)
        assertEquals(CaseStatus.FAILED, live.cases[1].status)
    }
}
