/*
 * Drives the git command line in a temporary repository and runs real pytest through the
 * workspace. One test checks coverage limited to the lines changed between revisions. The other
 * checks the health scan's findings, including mixed outcomes across two runs of one commit.
 */
package com.altatix.unittests

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GitJobsTest {
    @TempDir
    lateinit var root: Path

    @TempDir
    lateinit var archive: Path

    /**
     * Runs git with a fixed author so commits need no global config, merges stderr into the output
     * and returns it trimmed, as with the hash from rev-parse.
     */
    private fun git(vararg args: String): String {
        val process = ProcessBuilder(listOf("git", "-c", "user.name=t", "-c", "user.email=t@t") + args)
            .directory(root.toFile()).redirectErrorStream(true).start()
        process.waitFor(30, TimeUnit.SECONDS)
        return process.inputStream.bufferedReader().readText().trim()
    }

    /**
     * Stages every change, deletions included, then commits quietly.
     */
    private fun commit() = git("add", "-A").also { git("commit", "-qm", "change") }

    @Test
    fun `coverage of the changed lines, unmeasured and edited files, and a bad base`() = runBlocking {
        git("init", "-q")
        // The ignored coverage data and caches that the run writes do not show up as changes to
        // the tree.
        write(root, ".gitignore", ".coverage\n.pytest_cache/\n__pycache__/")
        write(root, "pyproject.toml", "[tool.pytest.ini_options]\n# dev: pytest-cov")
        write(root, "README.md", "calc")
        write(root, "calc.py", "def add(a, b):\n    return a + b\n\ndef sub(a, b):\n    return a - b")
        write(root, "tests/test_calc.py", "from calc import add\n\ndef test_add():\n    assert add(1, 1) == 2")
        commit()
        val base = git("rev-parse", "HEAD")
        write(root, "calc.py", "def add(a, b):\n    total = a + b\n    return total\n\ndef sub(a, b):\n    return a - b")
        write(root, "README.md", "calc, changed")
        commit()
        workspace(archive).use { workspace ->
            val plain = UnitTestProfile("pytest", listOf("python3", "-m", "pytest"), toolchain = "python")
            val launch = plain.coverageLaunch!!
            val run = workspace.ended(root, workspace.start(root, plain.copy(args = plain.args + launch.args, coverage = launch.report), "", "").id)
            val changed = workspace.changed(root, run.id, base, "HEAD")!!
            assertEquals(mapOf(2 to 1L, 3 to 1L), changed.measured.single { it.path == "calc.py" }.hits)
            // README.md changed but has no coverage, so it is listed as unmeasured.
            assertEquals(listOf("README.md"), changed.unmeasured)
            write(root, "calc.py", "# edited after the run\n")
            // calc.py is rewritten after the run, so comparing against the worktree leaves it
            // unmatched.
            assertEquals(listOf("calc.py"), workspace.changed(root, run.id, base, "worktree")!!.unmatched)
            // An unknown base revision is refused with status 400.
            assertEquals(400, assertFailsWith<UnitTestRefusal> { workspace.changed(root, run.id, "no-such-rev", "HEAD") }.status)
        }
    }

    @Test
    fun `mixed outcomes on one clean commit beside the scan's findings`() = runBlocking {
        git("init", "-q")
        write(root, ".gitignore", ".pytest_cache/\n__pycache__/\nflag.txt")
        write(root, "pytest.ini", "[pytest]")
        write(root, "tests/test_flip.py", """
            import time
            from pathlib import Path

            def test_flag():
                time.sleep(1)
                assert Path("flag.txt").read_text().strip() == "pass"

            def test_constant():
                assert True
        """)
        write(root, "tests/test_copy.py", "def test_x():\n    pass")
        write(root, "tests/test_copy_again.py", "def test_x():\n    pass")
        commit()
        workspace(archive).use { workspace ->
            val profile = UnitTestProfile("flip", listOf("python3", "-m", "pytest", "tests/test_flip.py"), toolchain = "python")
            // The profile runs only test_flip.py. flag.txt is ignored, so changing it keeps the
            // commit clean, each run records HEAD, and test_flag passes and then fails.
            for (flag in listOf("pass", "fail")) {
                write(root, "flag.txt", flag)
                assertEquals(git("rev-parse", "HEAD"), workspace.ended(root, workspace.start(root, profile, "", "").id).revision)
            }
            val findings = workspace.health(root)
            // The sleep, the assert True, the twin test_x files and the flip of test_flag give
            // these four kinds, in this order.
            assertEquals(
                listOf("Timing dependency", "Constant assertion", "Possible duplicate", "Mixed outcomes"),
                findings.map { it.kind },
            )
            val mixed = findings.last()
            assertEquals("tests/test_flip.py" to 6, mixed.file to mixed.line)
            assertTrue(mixed.evidence.startsWith("tests.test_flip#test_flag failed in"))
            // A root given through a link scans the same files.
            val link = Files.createSymbolicLink(archive.resolve("link"), root)
            // Scanning through the link returns three findings, one fewer than health, which also
            // reported the runs' mixed outcome.
            assertEquals(3, TestHealthScan().scan(link, listOf("tests/test_flip.py", "tests/test_copy.py", "tests/test_copy_again.py")).size)
        }
    }
}
