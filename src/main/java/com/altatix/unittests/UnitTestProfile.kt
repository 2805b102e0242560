package com.altatix.unittests

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.coverage.CoverageLaunch
import com.altatix.unittests.report.TestFrameworks

/** A repeatable unit-test run definition. */
data class UnitTestProfile(
    val name: String,
    val args: List<String>,
    val cwd: String = ".",
    val toolchain: String = "custom",
    val report: String = "",
    val coverage: String = "",
    val selectorArgs: List<String> = emptyList(),
    val fileExtensions: List<String> = emptyList(),
    val fileArgs: List<String> = emptyList(),
    val runScope: String? = null,
    val sourceFile: String? = null,
    val target: TestSource? = null,
    val trace: Boolean = false,
) {
    /** The native coverage adapter when this framework has one. */
    val coverageLaunch: CoverageLaunch?
        get() {
            // The command is rebuilt on each read, so changing toolchain, cwd or args alters the
            // adapter lookup.
            val command = TestCommand(toolchain, cwd, args)
            // Null when no framework matches the command or the matched framework offers no native
            // adapter.
            return frameworks.of(command)?.coverageLaunch(command)
        }

    /** The canonical command line this profile will execute. */
    val preview: String get() = TestCommand(toolchain, cwd, args).line

    /**
     * One shared framework map serves every profile instance, created once on first use of the
     * companion.
     */
    private companion object {
        /** The default framework map used to resolve coverage adapters. */
        val frameworks = TestFrameworks.default()
    }
}
