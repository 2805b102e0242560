/*
 * Builds Swift package test commands that run from the Package.swift folder. `swift test` runs the
 * package, narrowed with `--filter` for a file directly under a target folder in Tests.
 */
package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles

/** Swift packages: `swift test`, filtered to the test class a file under `Tests/<Target>/` holds. */
class SwiftToolchain : RunToolchain {
    override val id = "swift"
    override val label = "Swift test"
    override val manifests = setOf("Package.swift")
    override val kinds = setOf("swift")

    override fun tests(project: ProjectFiles, manifest: String, testFiles: List<String>) =
        listOf(TestCommand(id, RunToolchains.cwd(manifest), listOf("swift", "test")))

    override fun fileTests(owner: String, project: ProjectFiles, file: String): List<TestCommand> {
        val parts = RunToolchains.relative(owner, file).split('/')
        // Only a path exactly three parts long qualifies. "Tests/CoreTests/ParserTests.swift"
        // gives the filter "CoreTests.ParserTests". Deeper files, or files outside Tests, run the
        // whole package.
        val args = if (parts.size == 3 && parts[0] == "Tests") {
            listOf("swift", "test", "--filter", "${parts[1]}.${parts[2].removeSuffix(".swift")}")
        } else {
            listOf("swift", "test")
        }
        return listOf(TestCommand(id, RunToolchains.cwd(owner), args))
    }
}
