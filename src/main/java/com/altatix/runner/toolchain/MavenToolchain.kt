/*
 * Builds Maven test commands that run from the pom's folder, using the wrapper when that folder
 * has one. A single file runs only the class its path names, through `-Dtest`.
 */
package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles

/** Maven builds: `mvn test`, or one test class through Surefire's `-Dtest`. */
class MavenToolchain : RunToolchain {
    override val id = "maven"
    override val label = "Maven test"
    override val manifests = setOf("pom.xml")
    override val kinds = setOf("java", "kt", "groovy")

    override fun tests(project: ProjectFiles, manifest: String, testFiles: List<String>) =
        listOf(TestCommand(id, RunToolchains.cwd(manifest), listOf(mvn(project, manifest), "test")))

    override fun fileTests(owner: String, project: ProjectFiles, file: String): List<TestCommand> {
        // "src/test/java/a/BTest.java" gives "a.BTest". A file outside the JVM test roots gets no
        // command.
        val name = RunToolchains.jvmClass(file) ?: return emptyList()
        return listOf(TestCommand(id, RunToolchains.cwd(owner), listOf(mvn(project, owner), "test", "-Dtest=$name")))
    }

    /**
     * Only the pom's own folder is checked for the wrapper, not the folders above it.
     */
    private fun mvn(project: ProjectFiles, manifest: String) =
        if (project.exists(ProjectFiles.join(ProjectFiles.parent(manifest), "mvnw"))) "./mvnw" else "mvn"
}
