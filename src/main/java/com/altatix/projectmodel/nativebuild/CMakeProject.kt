package com.altatix.projectmodel.nativebuild

import com.altatix.projectmodel.ProjectFiles
import java.nio.file.Files

/** A CMake project in [dir], configured into its `build` tree. */
class CMakeProject(dir: String) {
    /**
     * "build" for the root, otherwise "<dir>/build".
     */
    val build: String = ProjectFiles.join(dir, "build")

    companion object {
        // A project( call opening a line, in any case; a commented "# project(" does not match.
        private val PROJECT = Regex("""(?im)^\s*project\s*\(""")

        /** Whether [manifest] starts a CMake project of its own, as a file that an outer one adds does not. */
        fun owns(manifest: String, project: ProjectFiles): Boolean {
            val file = project.root.resolve(manifest)
            // A missing manifest or a directory owns nothing.
            return Files.isRegularFile(file) && PROJECT.containsMatchIn(Files.readString(file))
        }
    }
}
