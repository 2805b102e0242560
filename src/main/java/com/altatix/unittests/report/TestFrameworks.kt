/*
 * Picks the framework for a command as the first one in list order whose runs accepts it, so the
 * list order sets precedence.
 */
package com.altatix.unittests.report

import com.altatix.runner.toolchain.TestCommand

class TestFrameworks(val frameworks: List<TestFramework>) {
    fun of(command: TestCommand): TestFramework? = frameworks.firstOrNull { it.runs(command) }

    companion object {
        fun default(): TestFrameworks = TestFrameworks(
            listOf(Vitest(), Jest(), NodeTest(), Pytest(), Unittest(), GoTest(), CargoTest(), SwiftTest(), DenoTest(), JvmTests()),
        )
    }
}
