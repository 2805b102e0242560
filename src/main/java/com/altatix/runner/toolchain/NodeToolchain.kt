/*
 * Builds test commands for a package from the `test` script in its package.json. When the script
 * is a plain call of vitest, jest or node --test, that runner is called directly, which also lets
 * one file be passed to it. Any other script runs through the package manager chosen by lock file,
 * and then the whole suite runs even for one file. A package with no readable, non-blank test
 * script gets no command.
 */
package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.nio.file.Files

/** Node packages: the `test` script of package.json, its runner called directly when it is a plain call. */
class NodeToolchain : RunToolchain {
    override val id = "node"
    override val label = "npm test"
    override val manifests = setOf("package.json")
    override val kinds = setOf("js", "jsx", "mjs", "cjs", "ts", "tsx", "mts", "cts")

    override fun tests(project: ProjectFiles, manifest: String, testFiles: List<String>): List<TestCommand> {
        // A package with no usable test script gets no suite command.
        val script = script(project, manifest) ?: return emptyList()
        return listOf(TestCommand(id, RunToolchains.cwd(manifest), suite(project, manifest, script)))
    }

    override fun fileTests(owner: String, project: ProjectFiles, file: String): List<TestCommand> {
        val script = script(project, owner) ?: return emptyList()
        val rel = RunToolchains.relative(owner, file)
        // rel is taken from the package's folder. With owner "web/package.json", the file
        // "web/src/a.test.ts" gives "src/a.test.ts". A script the runner check rejects falls back
        // to the full suite.
        val args = when (runner(script)) {
            "vitest" -> listOf("npx", "vitest", "run", rel)
            "jest" -> listOf("npx", "jest", rel)
            "node" -> listOf("node", "--test", rel)
            else -> suite(project, owner, script)
        }
        return listOf(TestCommand(id, RunToolchains.cwd(owner), args))
    }

    private fun suite(project: ProjectFiles, manifest: String, script: String): List<String> = when (runner(script)) {
        "vitest" -> listOf("npx", "vitest", "run")
        "jest" -> listOf("npx", "jest")
        "node" -> listOf("node", "--test")
        else -> {
            val dir = ProjectFiles.parent(manifest)
            // The pnpm lock is checked before the yarn lock, so a folder holding both uses pnpm. A
            // folder with neither uses npm.
            val manager = when {
                project.exists(ProjectFiles.join(dir, "pnpm-lock.yaml")) -> "pnpm"
                project.exists(ProjectFiles.join(dir, "yarn.lock")) -> "yarn"
                else -> "npm"
            }
            listOf(manager, "run", "test")
        }
    }

    /**
     * A missing or malformed file gives null through runCatching. A missing "scripts" or "test"
     * key, or a non-text value, gives null through textValue. A blank script is treated the same
     * as none.
     */
    private fun script(project: ProjectFiles, manifest: String): String? = runCatching {
        JSON.readTree(Files.readString(project.root.resolve(manifest))).path("scripts").path("test").textValue()
    }.getOrNull()?.takeIf { it.isNotBlank() }

    /** The runner a plain script calls: one command, no shell operators, nothing before it. */
    private fun runner(script: String): String? {
        val words = script.trim().split(Regex("\\s+"))
        // Any of these characters anywhere rejects the script, so "jest && eslint" or "jest $ARGS"
        // runs through the package manager.
        if (script.any { it in "&|;<>`$" }) return null
        return when {
            // "vitest", "vitest run" and "vitest --run" qualify, since drop(1) of a lone word is
            // empty. "vitest --coverage" does not.
            words.first() == "vitest" && words.drop(1).all { it == "run" || it == "--run" } -> "vitest"
            // Only a bare "jest" qualifies. "jest --ci" goes through the package manager.
            words.first() == "jest" && words.size == 1 -> "jest"
            // Only exactly "node --test" qualifies. "node --test test/" does not, because its own
            // path argument would clash with an added file.
            words.take(2) == listOf("node", "--test") && words.size == 2 -> "node"
            else -> null
        }
    }

    private companion object {
        /**
         * One mapper, shared by every instance, reads all manifests.
         */
        val JSON = jacksonObjectMapper()
    }
}
