package com.altatix.unittests.suite

import com.altatix.unittests.coverage.SourceBindings
import java.nio.file.Files
import java.nio.file.Path

/**
 * Where a suite name is resolved: the root and working dir, the root-relative
 * `files`, and the language's source bindings.
 */
internal class SuitePlace(
    val root: Path,
    val cwd: Path,
    val files: List<String>,
    val bindings: SourceBindings,
) {
    /** Root-relative path of [path] when it's a real file inside [root], else null. */
    fun existing(path: Path): String? {
        // toRealPath fails on missing files, which this turns into null; it also resolves symlinks
        // before the root check.
        val real = runCatching { path.toRealPath() }.getOrNull() ?: return null
        // The resolved path must still lie under root, so links pointing outside are rejected.
        return real.takeIf { it.startsWith(root) && Files.isRegularFile(it) }
            ?.let { root.relativize(it).toString() }
    }
}
