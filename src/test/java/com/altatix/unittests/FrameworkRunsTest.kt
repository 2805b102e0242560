/*
 * Runs real pytest, node --test and Maven projects, plus one file-based JSON report, through the
 * workspace. The tests check the imported cases, where each failure points, the expected and
 * actual values, coverage hits, and reruns of only the failed cases. run is shorthand for start
 * followed by ended on the same id.
 */
package com.altatix.unittests

import com.altatix.unittests.report.CaseStatus
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FrameworkRunsTest {
    @TempDir
    lateinit var root: Path

    @TempDir
    lateinit var archive: Path

    private suspend fun LocalUnitTestWorkspace.run(profile: UnitTestProfile) = ended(root, start(root, profile, "", "").id)

    @Test
    fun `pytest cases, their failures at their own modules and coverage, and a rerun of the failed ones only`() = runBlocking {
        write(root, "pyproject.toml", "[tool.pytest.ini_options]\n# dev: pytest-cov")
        write(root, "calc.py", "def add(a, b):\n    return a + b\n\ndef unused():\n    return 0")
        write(root, "tests/test_calc.py", """
            from calc import add

            def test_ok():
                assert add(1, 1) == 2

            def test_bad():
                x = add(1, 0)
                assert x == 2
        """)
        // Two modules with a same-named failing test: each fails at its own place.
        write(root, "tests/test_a.py", "def test_empty():\n    assert [] == [1]")
        write(root, "tests/test_b.py", "import os\n\n\ndef test_empty():\n    x = 1\n    assert {} == {\"a\": x}")
        workspace(archive).use { workspace ->
            val plain = UnitTestProfile("pytest", listOf("python3", "-m", "pytest"), toolchain = "python")
            val launch = plain.coverageLaunch!!
            // The coverage launch's args are appended and its report path set as coverage, so one
            // run both tests and measures.
            val done = workspace.run(plain.copy(args = plain.args + launch.args, coverage = launch.report))
            assertEquals("failed", done.status)
            // This destructuring relies on pytest's order: test_a, test_b, then test_calc's two
            // tests as written.
            val (a, b, ok, bad) = done.cases!!
            assertEquals(listOf("test_ok" to CaseStatus.PASSED, "test_bad" to CaseStatus.FAILED), listOf(ok, bad).map { it.name to it.status })
            // The failure line is each module's assert, 2 and 6, while the source spans the whole
            // def, 1-2 and 4-6.
            assertEquals(
                listOf(Triple("tests/test_a.py", 2, 1..2), Triple("tests/test_b.py", 6, 4..6)),
                listOf(a, b).map { Triple(it.file, it.line, it.source!!.first..it.source!!.last) },
            )
            // The suite is the dotted module, because a module-level test has no class.
            assertEquals("tests.test_calc", bad.suite)
            assertEquals("assert 1 == 2", bad.message)
            // From assert 1 == 2, with x = 1, the right side 2 is expected and 1 is actual.
            assertEquals("2" to "1", bad.expected to bad.actual)
            assertEquals("tests/test_calc.py" to 8, bad.file to bad.line)
            val calc = done.coverage.single { it.path == "calc.py" }
            assertEquals(mapOf(1 to 1L, 2 to 1L, 4 to 1L, 5 to 0L), calc.hits)

            val rerun = workspace.ended(root, workspace.rerunFailed(root, done.id).id)
            // The rerun names each failed node id, space-separated, in the first run's order.
            assertTrue(" tests/test_a.py::test_empty tests/test_b.py::test_empty tests/test_calc.py::test_bad " in rerun.command, rerun.command)
            // The files are unchanged, so all three cases fail again.
            assertEquals(listOf("test_empty", "test_empty", "test_bad").map { it to CaseStatus.FAILED }, rerun.cases!!.map { it.name to it.status })
        }
    }

    @Test
    fun `node test cases with their suites and failure`() = runBlocking {
        write(root, "test/math.test.js", """
            const { describe, it } = require('node:test');
            const assert = require('node:assert');
            describe('math', () => {
              it('adds', () => assert.strictEqual(1 + 1, 2));
              it('subtracts', () => {
                assert.strictEqual(2 - 1, 2);
              });
            });
        """)
        // node --test gets no paths and finds test/math.test.js on its own.
        workspace(archive).use { workspace ->
            val done = workspace.run(UnitTestProfile("node", listOf("node", "--test"), toolchain = "node"))
            val bad = done.cases!!.single { it.status == CaseStatus.FAILED }
            assertEquals(listOf("adds", "subtracts"), done.cases!!.map { it.name })
            assertEquals("math", bad.suite)
            assertTrue(bad.message!!.startsWith("Expected values to be strictly equal"))
            assertEquals("2" to "1", bad.expected to bad.actual)
            assertEquals("test/math.test.js" to 6, bad.file to bad.line)
            val rerun = workspace.ended(root, workspace.rerunFailed(root, done.id).id)
            // The rerun still reports adds, as skipped, and subtracts fails again.
            assertEquals(listOf(CaseStatus.SKIPPED, CaseStatus.FAILED), rerun.cases!!.map { it.status })
        }
    }

    @Test
    fun `maven surefire cases keep their class and point at the failing line`() = runBlocking {
        write(root, "pom.xml", """
            <project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
              <groupId>x</groupId><artifactId>calc</artifactId><version>1</version>
              <properties><maven.compiler.source>17</maven.compiler.source><maven.compiler.target>17</maven.compiler.target></properties>
              <dependencies><dependency><groupId>org.junit.jupiter</groupId><artifactId>junit-jupiter</artifactId>
                <version>5.14.1</version><scope>test</scope></dependency></dependencies>
              <build><plugins><plugin><artifactId>maven-surefire-plugin</artifactId><version>3.5.4</version></plugin></plugins></build>
            </project>
        """)
        write(root, "src/test/java/x/CalcTest.java", """
            package x;
            import static org.junit.jupiter.api.Assertions.assertEquals;
            import org.junit.jupiter.api.Test;
            class CalcTest {
                @Test void adds() { assertEquals(2, 1 + 1); }
                @Test void subtracts() {
                    assertEquals(2, 2 - 1);
                }
            }
        """)
        workspace(archive).use { workspace ->
            val done = workspace.run(UnitTestProfile("maven", listOf("mvn", "-B", "-q", "test"), toolchain = "maven"))
            val bad = done.cases!!.single { it.status == CaseStatus.FAILED }
            assertEquals(setOf("x.CalcTest"), done.cases!!.map { it.suite }.toSet())
            assertEquals("2" to "1", bad.expected to bad.actual)
            assertEquals("src/test/java/x/CalcTest.java" to 7, bad.file to bad.line)
            val rerun = workspace.ended(root, workspace.rerunFailed(root, done.id).id)
            // The rerun narrows Surefire to the failed method with -Dtest=Class#method.
            assertTrue(rerun.command.endsWith("-Dtest=x.CalcTest#subtracts"), rerun.command)
            assertEquals(listOf("subtracts"), rerun.cases!!.map { it.name })
        }
    }

    @Test
    fun `a profile's own jest-form json report, and one that is not`() = runBlocking {
        val json = """{"testResults":[{"name":"$root/a.test.js","assertionResults":[
            {"ancestorTitles":["math"],"title":"adds","status":"passed","duration":3,"failureMessages":[]},
            {"ancestorTitles":["math"],"title":"subtracts","status":"failed","duration":1,"location":{"line":4,"column":3},
             "failureMessages":["Error: expect(received).toBe(expected)\n\nExpected: 2\nReceived: 1\n    at Object.<anonymous> ($root/a.test.js:5:19)"]}]}]}"""
        write(root, "report.json", json)
        write(root, "a.test.js", "")
        // The command only touches the report; the profile's report field makes the workspace
        // import report.json as the results.
        workspace(archive).use { workspace ->
            val read = workspace.run(UnitTestProfile("json", listOf("touch", "report.json"), report = "report.json"))
            val bad = read.cases!![1]
            assertEquals(listOf("math" to "adds", "math" to "subtracts"), read.cases!!.map { it.suite to it.name })
            assertEquals("2" to "1", bad.expected to bad.actual)
            assertEquals("a.test.js" to 5, bad.file to bad.line)
            // One failed case makes the run failed, even though touch exits 0.
            assertEquals("failed", read.status)

            write(root, "other.json", "{}")
            // other.json is {} with no testResults, so the import is refused: cases stay null and
            // the note starts with the failure.
            val refused = workspace.run(UnitTestProfile("json", listOf("touch", "other.json"), report = "other.json"))
            assertEquals(null, refused.cases)
            assertTrue(refused.note.startsWith("Result import failed"), refused.note)
        }
    }
}
