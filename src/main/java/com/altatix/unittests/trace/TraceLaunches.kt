package com.altatix.unittests.trace

import com.altatix.runner.toolchain.TestCommand

/**
 * Rewrites one runtime's launch so its tests run under the collector. Pure functions over the planned
 * command and the agent knobs.
 */
object TraceLaunches {

    /**
     * Forces `--test-concurrency=1` right after `--test` unless a concurrency flag is already given, and
     * adds the agent to NODE_OPTIONS through `--import=`.
     */
    fun node(command: TestCommand, words: TraceWords): TraceLaunch? {
        val nodeImport = words.nodeImport ?: return null
        // Without a literal --test argument the command is left untraced; the concurrency flag is
        // inserted immediately after it, e.g. [node, --test, a.js] becomes [node, --test,
        // --test-concurrency=1, a.js].
        val test = command.args.indexOf("--test").takeIf { it >= 0 } ?: return null
        val hasConcurrency = command.args.any { it.startsWith("--test-concurrency") }
        val serial = if (hasConcurrency) command.args
        else command.args.take(test + 1) + "--test-concurrency=1" + command.args.drop(test + 1)
        return TraceLaunch(serial, words.env + ("NODE_OPTIONS" to TraceEnv.nodeOptions(nodeImport)))
    }

    /** The shim rides on PYTHONPATH. */
    fun python(command: TestCommand, words: TraceWords): TraceLaunch? {
        val path = words.pythonPath ?: return null
        return TraceLaunch(command.args, words.env + ("PYTHONPATH" to TraceEnv.pythonPath(path)))
    }

    /**
     * Runs the tracing tool through `go run` in front of the go command, and inserts -count=1 after the
     * subcommand unless a count flag is already given.
     */
    fun go(command: TestCommand, words: TraceWords): TraceLaunch? {
        // An empty tool list or a command not starting with go yields no launch.
        if (words.goTool.isEmpty() || command.args.firstOrNull() != "go") return null
        val hasCount = command.args.any { it.startsWith("-count") }
        // Assumes the subcommand is the second word: [go, test, ./...] becomes [go, test,
        // -count=1, ./...]; any flag starting with -count suppresses insertion.
        val uncached = if (hasCount) command.args
        else command.args.take(2) + "-count=1" + command.args.drop(2)
        return TraceLaunch(listOf("go", "run") + words.goTool + uncached, words.env)
    }

    /** Wraps the command in the LLDB driver script, run by python3 in the given mode. */
    fun lldb(mode: String, command: TestCommand, words: TraceWords): TraceLaunch? {
        val driver = words.lldbDriver ?: return null
        // The separator keeps the test's own args from being parsed as driver options.
        return TraceLaunch(listOf("python3", driver, mode, "--") + command.args, words.env)
    }
}
