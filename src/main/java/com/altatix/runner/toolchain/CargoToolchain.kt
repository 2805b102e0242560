/*
 * Gives Cargo test commands that run from the manifest's folder. A file directly inside the
 * crate's tests folder runs as its own integration target, and any other file runs the whole
 * crate.
 */
package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles

/** Cargo crates: `cargo test`, or one integration test target under `tests/`. */
class CargoToolchain : RunToolchain {
    override val id = "cargo"
    override val label = "cargo test"
    override val manifests = setOf("Cargo.toml")
    override val kinds = setOf("rs")

    override fun tests(project: ProjectFiles, manifest: String, testFiles: List<String>) =
        listOf(TestCommand(id, RunToolchains.cwd(manifest), listOf("cargo", "test")))

    override fun fileTests(owner: String, project: ProjectFiles, file: String): List<TestCommand> {
        val rel = RunToolchains.relative(owner, file)
        // Keeps a target only when the "tests/" prefix was actually removed and no "/" remains.
        // "tests/api.rs" gives "api", while "tests/common/mod.rs" and "src/lib.rs" give null and
        // run every test.
        val target = rel.removePrefix("tests/").takeIf { it != rel && '/' !in it }?.removeSuffix(".rs")
        val args = if (target != null) listOf("cargo", "test", "--test", target) else listOf("cargo", "test")
        return listOf(TestCommand(id, RunToolchains.cwd(owner), args))
    }
}
