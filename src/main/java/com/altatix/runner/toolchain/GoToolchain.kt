/*
 * Gives Go test commands that run from the go.mod folder: every package through "./...", or just
 * the package holding one file.
 */
package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles

/** Go modules: `go test` over every package, or the package of one file. */
class GoToolchain : RunToolchain {
    override val id = "go"
    override val label = "Go test"
    override val manifests = setOf("go.mod")
    override val kinds = setOf("go")

    override fun tests(project: ProjectFiles, manifest: String, testFiles: List<String>) =
        listOf(TestCommand(id, RunToolchains.cwd(manifest), listOf("go", "test", "./...")))

    override fun fileTests(owner: String, project: ProjectFiles, file: String): List<TestCommand> {
        // The package is the file's folder, taken from the module's folder. With owner
        // "svc/go.mod", the file "svc/api/h_test.go" gives "./api", and a file at the module's top
        // gives ".".
        val pkg = ProjectFiles.parent(RunToolchains.relative(owner, file))
        return listOf(TestCommand(id, RunToolchains.cwd(owner), listOf("go", "test", if (pkg.isEmpty()) "." else "./$pkg")))
    }
}
