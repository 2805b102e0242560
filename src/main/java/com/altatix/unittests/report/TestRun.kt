package com.altatix.unittests.report

import com.altatix.runner.toolchain.TestCommand
import java.nio.file.Path

data class TestRun(val command: TestCommand, val root: Path, val out: Path, val since: Long, val console: String) {
    val dir: Path get() = root.resolve(command.cwd).normalize()

    /**
     * The path is resolved against the command's working directory. It comes back unchanged if it
     * cannot be resolved or falls outside root.
     */
    fun relative(path: String): String {
        val file = runCatching { dir.resolve(path).normalize() }.getOrNull() ?: return path
        return if (file.startsWith(root)) root.relativize(file).toString() else path
    }
}
