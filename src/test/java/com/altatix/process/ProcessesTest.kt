/*
 * Runs real shell commands through Processes.stream. The tests check the streamed lines, the exit
 * code that stream returns, the ending of a run that passes its time limit together with its
 * children, and the refusal of a program that does not exist.
 */
package com.altatix.process

import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ProcessesTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `lines stream with errors merged, the env laid over, an empty stdin and the exit code`() = runBlocking {
        val lines = mutableListOf<String>()
        // The script prints the overlaid GREETING, writes oops to stderr and then reads stdin with
        // cat. With stdin = true, cat gets an empty input and ends at once, so the run reaches
        // exit 3 without adding lines.
        val spec = ProcessSpec(listOf("sh", "-c", "echo \$GREETING; echo oops >&2; cat; exit 3"), dir, mapOf("GREETING" to "hi"), stdin = true)
        assertEquals(3, Processes().stream(spec, 10.seconds) { lines += it.text })
        assertEquals(listOf("hi", "oops"), lines)
    }

    @Test
    fun `a run past its time limit is ended with its children`() = runBlocking {
        val marker = dir.resolve("child.pid")
        // The shell starts sleep in the background, writes its pid to the marker and waits, so the
        // shell outlives the 500 ms limit and leaves a child whose exit can be checked.
        val spec = ProcessSpec(listOf("sh", "-c", "sleep 30 & echo \$! > $marker; wait"), dir)
        val failure = assertFailsWith<IllegalStateException> { Processes().stream(spec, 500.milliseconds) {} }
        assertTrue("time limit" in failure.message!!)
        val child = ProcessHandle.of(marker.toFile().readText().trim().toLong())
        // The kill is sent at once; the child is gone once it has been reaped.
        child.ifPresent { it.onExit().get(5, TimeUnit.SECONDS) }
    }

    @Test
    fun `a command that does not exist is refused`() = runBlocking {
        val failure = assertFailsWith<IOException> { Processes().stream(ProcessSpec(listOf("no-such-command-here"), dir), 5.seconds) {} }
        assertTrue("no-such-command-here" in failure.message!!)
    }
}
