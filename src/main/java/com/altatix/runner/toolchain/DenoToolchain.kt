/*
 * Gives Deno test commands that run from the manifest's folder: `deno test` for the project, or
 * followed by one file's path.
 */
package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles

/** Deno projects: `deno test`, or one file. */
class DenoToolchain : RunToolchain {
    override val id = "deno"
    override val label = "deno test"
    override val manifests = setOf("deno.json", "deno.jsonc")
    override val kinds = setOf("ts", "tsx", "js", "jsx", "mts", "mjs")

    override fun tests(project: ProjectFiles, manifest: String, testFiles: List<String>) =
        listOf(TestCommand(id, RunToolchains.cwd(manifest), listOf("deno", "test")))

    /**
     * The path is taken from the manifest's folder because the command runs there. With owner
     * "app/deno.json", the file "app/src/a_test.ts" is passed as "src/a_test.ts".
     */
    override fun fileTests(owner: String, project: ProjectFiles, file: String) =
        listOf(TestCommand(id, RunToolchains.cwd(owner), listOf("deno", "test", RunToolchains.relative(owner, file))))
}
