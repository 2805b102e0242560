package com.altatix.projectmodel

import java.nio.file.Files
import java.nio.file.Path

/** A project folder and its files, root-relative and "/"-joined; the root itself is "". */
class ProjectFiles(val root: Path, val files: List<String>) {
    /** Whether [path] is on the disk under the root, listed or not. */
    fun exists(path: String): Boolean = Files.exists(root.resolve(path))

    /** [dir], its parent, and so on up to the root. */
    fun upwards(dir: String): List<String> = generateSequence(dir) { if (it.isEmpty()) null else parent(it) }.toList()

    companion object {
        // "a/b.txt" gives "a"; a top-level "b.txt" gives the root, "".
        fun parent(path: String): String = path.substringBeforeLast('/', "")

        /** A directory as a working directory: "." for the root. */
        fun cwd(dir: String): String = dir.ifEmpty { "." }

        // Joining onto the root adds no leading slash: ("", "x") gives "x".
        fun join(dir: String, name: String): String = if (dir.isEmpty()) name else "$dir/$name"
    }
}
