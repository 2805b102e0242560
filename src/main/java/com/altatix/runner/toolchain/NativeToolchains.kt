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
        val pkg = ProjectFiles.parent(RunToolchains.relative(owner, file))
        return listOf(TestCommand(id, RunToolchains.cwd(owner), listOf("go", "test", if (pkg.isEmpty()) "." else "./$pkg")))
    }
}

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
        val target = rel.removePrefix("tests/").takeIf { it != rel && '/' !in it }?.removeSuffix(".rs")
        val args = if (target != null) listOf("cargo", "test", "--test", target) else listOf("cargo", "test")
        return listOf(TestCommand(id, RunToolchains.cwd(owner), args))
    }
}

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
        val args = if (parts.size == 3 && parts[0] == "Tests") {
            listOf("swift", "test", "--filter", "${parts[1]}.${parts[2].removeSuffix(".swift")}")
        } else {
            listOf("swift", "test")
        }
        return listOf(TestCommand(id, RunToolchains.cwd(owner), args))
    }
}

/** Deno projects: `deno test`, or one file. */
class DenoToolchain : RunToolchain {
    override val id = "deno"
    override val label = "deno test"
    override val manifests = setOf("deno.json", "deno.jsonc")
    override val kinds = setOf("ts", "tsx", "js", "jsx", "mts", "mjs")

    override fun tests(project: ProjectFiles, manifest: String, testFiles: List<String>) =
        listOf(TestCommand(id, RunToolchains.cwd(manifest), listOf("deno", "test")))

    override fun fileTests(owner: String, project: ProjectFiles, file: String) =
        listOf(TestCommand(id, RunToolchains.cwd(owner), listOf("deno", "test", RunToolchains.relative(owner, file))))
}
