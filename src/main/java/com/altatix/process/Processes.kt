package com.altatix.process

import java.io.File
import java.io.IOException
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/** Starts processes and streams their output line by line. */
class Processes {
    /**
     * Runs [spec] and hands each printed line to [output] as it comes; returns the exit code.
     * Cancellation or passing [timeout] ends the process and every process it started.
     */
    suspend fun stream(spec: ProcessSpec, timeout: Duration, output: (ProcessLine) -> Unit): Int {
        val builder = ProcessBuilder(spec.args).directory(spec.cwd.toFile()).redirectErrorStream(true)
        // spec.env replaces inherited variables of the same name and leaves the rest.
        builder.environment().putAll(spec.env)
        // A child that is not given a pipe reads nothing rather than the caller's own input.
        if (!spec.stdin) builder.redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
        val process = try {
            builder.start()
        } catch (failure: IOException) {
            // The cause is kept; the message names the program that failed to start.
            throw IOException("Could not start ${spec.args.firstOrNull()}: ${failure.message}", failure)
        }
        // The pipe closes at once, so a child reading standard input sees its end straight away.
        if (spec.stdin) process.outputStream.close()
        return try {
            withTimeout(timeout) {
                // The read blocks a thread until the pipe closes, so it runs on the IO dispatcher.
                val reading = launch(Dispatchers.IO) {
                    // Ending the process closes the stream, which ends this read with an error.
                    runCatching { process.inputStream.bufferedReader().useLines { it.forEach { line -> output(ProcessLine(line)) } } }
                }
                try {
                    // Exit comes first, then the rest of the output is drained, so lines printed
                    // just before exit still reach output.
                    process.onExit().await()
                    reading.join()
                } finally {
                    // A read blocked on the pipe is not interrupted by cancellation; ending the
                    // process tree is what lets it, and so this scope, finish.
                    if (process.isAlive) end(process)
                }
                // Reached only after onExit completed, so the process has an exit value.
                process.exitValue()
            }
        } catch (late: TimeoutCancellationException) {
            // A plain exception, so the caller's run fails with this message instead of being
            // taken for a cancellation.
            throw IllegalStateException("The run passed its time limit of $timeout.", late)
        }
    }

    // Children first, so none is left behind when its parent goes.
    private fun end(process: Process) {
        process.descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly()
    }
}
