package com.altatix.runner.toolchain

import com.altatix.projectmodel.ManifestIndex
import com.altatix.projectmodel.ProjectFiles

/** The toolchains a project's tests are detected with. */
class RunToolchains(val toolchains: List<RunToolchain>) {
    /** Each toolchain's suite commands for the whole project. */
    fun tests(project: ProjectFiles, testFiles: List<String>): List<TestCommand> {
        val index = ManifestIndex(project.files)
        // Toolchains are asked in list order, and their commands come out in that order.
        return toolchains.flatMap { toolchain ->
            // One command set a directory, however many of the toolchain's manifests stand there.
            index.named(toolchain.manifests).distinctBy { ProjectFiles.parent(it) }
                .flatMap { toolchain.tests(project, it, testFiles) } +
                toolchain.unowned(project, testFiles)
        }
    }

    /** The toolchains whose manifest stands in [dir] on disk and whose files include [ext], with that manifest. */
    fun testOwners(project: ProjectFiles, dir: String, ext: String): List<Pair<RunToolchain, String>> =
        toolchains.filter { ext in it.kinds }.mapNotNull { toolchain ->
            toolchain.manifests.map { ProjectFiles.join(dir, it) }.firstOrNull(project::exists)?.let { toolchain to it }
        }

    companion object {
        /**
         * The order of this list is the order the commands come out in.
         */
        fun default() = RunToolchains(
            listOf(
                NodeToolchain(), PythonToolchain(), GoToolchain(), CargoToolchain(),
                SwiftToolchain(), DenoToolchain(), GradleToolchain(), MavenToolchain(),
            ),
        )

        /** [file] as a path from the manifest's directory. */
        internal fun relative(manifest: String, file: String): String {
            val dir = ProjectFiles.parent(manifest)
            // From "a/Cargo.toml", "a/b/x.rs" gives "b/x.rs"; a file outside the directory comes
            // back unchanged.
            return if (dir.isEmpty()) file else file.removePrefix("$dir/")
        }

        /**
         * A manifest in the root gives ".".
         */
        internal fun cwd(manifest: String) = ProjectFiles.cwd(ProjectFiles.parent(manifest))

        /** The class a JVM test file declares, from its path below `src/test/java` or `src/test/kotlin`. */
        internal fun jvmClass(file: String): String? {
            // The leading "/" anchors the match at a segment: "x/src/test/java/..." matches,
            // "mysrc/test/java/..." does not.
            val below = listOf("src/test/java/", "src/test/kotlin/").firstNotNullOfOrNull { root ->
                "/$file".substringAfter("/$root", "").takeIf { it.isNotEmpty() }
            } ?: return null
            // "a/b/CTest.kt" gives "a.b.CTest".
            return below.substringBeforeLast('.').replace('/', '.')
        }
    }
}
