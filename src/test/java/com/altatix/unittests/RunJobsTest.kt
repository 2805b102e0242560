/*
 * Drives whole runs through a workspace with real shell commands, waiting on each with the ended
 * helper. The tests cover a TAP report written under {out} deciding the status, history and the
 * stored console log, and notices. They also cover handing trace settings to pytest, stopping a
 * run while a second start on the same root is refused, rejecting bad run ids, and saving
 * profiles.
 */
package com.altatix.unittests

import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.trace.TestTracing
import com.altatix.unittests.trace.TraceWords
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RunJobsTest {
    @TempDir
    lateinit var root: Path

    @TempDir
    lateinit var archive: Path

    /**
     * The command exits 0 but reports one failing point, so the failed status below comes from the
     * report; {out} in args and in report must name the same folder for the report to be read.
     */
    private val tap = UnitTestProfile(
        "tap",
        listOf("sh", "-c", "echo running; printf '1..2\\nok 1 - adds\\nnot ok 2 - subtracts\\n' > {out}/r.tap; exit 0"),
        report = "{out}/r.tap",
    )

    @Test
    fun `start reads the report, keeps the run in history and its console in the log`() = runBlocking {
        val news = mutableListOf<String>()
        workspace(archive, news).use { workspace ->
            val started = workspace.start(root, tap, "", "")
            val done = workspace.ended(root, started.id)
            assertEquals("failed", done.status)
            assertEquals(0, done.exitCode)
            assertEquals(listOf(CaseStatus.PASSED, CaseStatus.FAILED), done.cases!!.map { it.status })
            assertEquals(listOf(done), workspace.history(root))
            // Only echo running reaches the log; the printf output goes into the report file.
            assertEquals("running\n", workspace.log(root, done.id))
            // The notifier gets a line at start and one naming the failure and its command, each
            // prefixed with the work id unit-tests.
            assertEquals(listOf("unit-tests: started", "unit-tests: failed: ${done.command}"), news)

            val passing = tap.copy(args = listOf("sh", "-c", "printf '1..1\\nok 1 - adds\\n' > {out}/r.tap"))
            assertEquals("passed", workspace.ended(root, workspace.start(root, passing, "", "").id).status)
            assertEquals(2, workspace.history(root).size)
        }
    }

    @Test
    fun `run with trace hands pytest the armed env and finishes after it, or at once where no hook is`() = runBlocking {
        write(root, "pytest.ini", "[pytest]")
        write(root, "tests/test_a.py", "def test_a():\n    pass")
        // The caller's collector: its shim writes the file its env names, and finish notes whether it was.
        val flag = archive.resolve("traced")
        write(archive, "shim/sitecustomize.py", "import os\nopen(os.environ['TRACE_FLAG'], 'w').close()")
        val finished = mutableListOf<Pair<String, Boolean>>()
        val tracing = object : TestTracing {
            // The tag is the run id, as the expected rec-<id> below shows; python imports
            // sitecustomize.py from the shim folder, and that creates the flag file named in the
            // env.
            override suspend fun arm(root: Path, tag: String) = TraceWords("rec-$tag", mapOf("TRACE_FLAG" to "$flag"), pythonPath = "$archive/shim")
            override suspend fun finish(recording: String) { finished += recording to Files.exists(flag) }
        }
        workspace(archive, tracing = tracing).use { workspace ->
            val pytest = UnitTestProfile("pytest", listOf("python3", "-m", "pytest"), toolchain = "python", trace = true)
            val traced = workspace.ended(root, workspace.start(root, pytest, "", "").id)
            // finish was called once and saw the flag, so the env reached the pytest process
            // before finishing.
            assertEquals(listOf("rec-${traced.id}" to true), finished)
            assertEquals("rec-${traced.id}", traced.recording)

            Files.delete(flag)
            // For a plain touch command, finish sees no flag yet the flag exists afterwards: the
            // recording is finished before the command runs, the run records none, and its note
            // says why.
            val custom = workspace.ended(root, workspace.start(root, UnitTestProfile("touch", listOf("touch", "$flag"), trace = true), "", "").id)
            assertTrue(custom.note.startsWith("Run with trace is not available"), custom.note)
            assertEquals("rec-${custom.id}" to false, finished.last())
            assertEquals(null to true, custom.recording to Files.exists(flag))
        }
    }

    @Test
    fun `stop ends a sleeping command and the run ends canceled`() = runBlocking {
        workspace(archive).use { workspace ->
            val started = workspace.start(root, UnitTestProfile("sleep", listOf("sh", "-c", "sleep 60 & wait")), "", "")
            // A second run of the same root waits for the first.
            assertEquals(409, assertFailsWith<UnitTestRefusal> { workspace.start(root, tap, "", "") }.status)
            delay(300)
            workspace.stop(root, started.id)
            val done = workspace.ended(root, started.id)
            assertEquals("canceled", done.status)
            // Ending in under 30 seconds shows stop cut short sleep 60, which the shell started in
            // the background and waits on.
            assertTrue(done.ended!! - done.startedAt < 30_000)
            assertEquals("canceled", workspace.history(root).single().status)
        }
    }

    @Test
    fun `log refuses a malformed id and an unknown one`() = runBlocking {
        workspace(archive).use { workspace ->
            assertEquals(400, assertFailsWith<UnitTestRefusal> { workspace.log(root, "../x") }.status)
            assertEquals(404, assertFailsWith<UnitTestRefusal> { workspace.log(root, "00000000-0000-0000-0000-000000000000") }.status)
            assertEquals(404, assertFailsWith<UnitTestRefusal> { workspace.rerunFailed(root, "00000000-0000-0000-0000-000000000000") }.status)
        }
    }

    @Test
    fun `save validates, replaces by name and the profile comes back`() = runBlocking {
        workspace(archive).use { workspace ->
            assertEquals(400, assertFailsWith<UnitTestRefusal> { workspace.save(root, tap.copy(name = " ")) }.status)
            // A blank name and a cwd reaching above the root are both refused with 400.
            assertEquals(400, assertFailsWith<UnitTestRefusal> { workspace.save(root, tap.copy(cwd = "..")) }.status)
            workspace.save(root, tap)
            // Saving under the same name replaces the profile, so one remains, with the new args.
            workspace.save(root, tap.copy(args = listOf("true")))
            assertEquals(listOf(tap.copy(args = listOf("true"))), workspace.profiles(root))
        }
    }
}
