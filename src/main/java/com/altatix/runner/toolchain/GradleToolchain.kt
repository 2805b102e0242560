/*
 * Builds Gradle test commands that run from the build's root, the nearest folder at or above the
 * manifest that holds a settings file. The wrapper is used when the root has one. A build file
 * below the root becomes a subproject task path, and a single file narrows the run with `--tests`
 * to the class its path names.
 */
package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles

/** Gradle builds: `test` from the build's root, a subproject as its `:<path>:test` task. */
class GradleToolchain : RunToolchain {
    override val id = "gradle"
    override val label = "Gradle test"
    override val manifests = setOf("build.gradle", "build.gradle.kts")
    override val kinds = setOf("java", "kt", "groovy")

    override fun tests(project: ProjectFiles, manifest: String, testFiles: List<String>) =
        listOf(command(project, manifest, emptyList()))

    override fun fileTests(owner: String, project: ProjectFiles, file: String): List<TestCommand> {
        // A file outside src/test/java and src/test/kotlin gets no command.
        val name = RunToolchains.jvmClass(file) ?: return emptyList()
        return listOf(command(project, owner, listOf("--tests", name)))
    }

    private fun command(project: ProjectFiles, manifest: String, extra: List<String>): TestCommand {
        val dir = ProjectFiles.parent(manifest)
        // The build's root holds its settings; a build file below it is a subproject of it.
        val root = project.upwards(dir).firstOrNull { up ->
            SETTINGS.any { project.exists(ProjectFiles.join(up, it)) }
        } ?: dir
        // The wrapper is looked for in the root, where the command runs, not in the manifest's own
        // folder.
        val gradle = if (project.exists(ProjectFiles.join(root, "gradlew"))) "./gradlew" else "gradle"
        // The subproject path runs from root down to dir. With root "app" and dir "app/core/net"
        // it is "core/net", giving the task ":core:net:test". When dir is the root itself, the
        // path is empty and the plain "test" task is used.
        val path = if (root.isEmpty()) dir else dir.removePrefix(root).removePrefix("/")
        val task = if (path.isEmpty()) "test" else ":${path.replace('/', ':')}:test"
        return TestCommand(id, ProjectFiles.cwd(root), listOf(gradle, task) + extra)
    }

    private companion object {
        val SETTINGS = listOf("settings.gradle", "settings.gradle.kts")
    }
}
