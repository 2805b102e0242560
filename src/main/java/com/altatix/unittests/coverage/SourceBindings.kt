/*
 * Maps file names reported in coverage data to root-relative paths of existing regular files under
 * root, then stamps a coverage record with that path and a SHA-256 hash of the source. coverage
 * calls path, which tries the name against cwd and root, then strips the Go module prefix read
 * lazily from go.mod, then falls back to a unique suffix match among the known files. Every
 * accepted candidate passes through inside.
 */
package com.altatix.unittests.coverage

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat

class SourceBindings(
    private val root: Path,
    private val cwd: Path,
    files: List<String>,
) {
    /**
     * Groups known root-relative paths by file name so suffix lookups only scan same-named files.
     */
    private val names = files.groupBy { it.substringAfterLast('/') }

    val goModule: String? by lazy {
        val file = cwd.resolve("go.mod")
        if (!Files.isRegularFile(file)) return@lazy null
        Files.newBufferedReader(file).use { reader ->
            reader.lineSequence()
                .firstOrNull { it.startsWith("module ") }
                ?.removePrefix("module ")
                ?.trim()
                ?.trim('"')
        }
    }

    fun path(name: String): String? {
        val reported = runCatching { Path.of(name) }.getOrNull() ?: return null
        val direct = listOf(cwd.resolve(reported), root.resolve(reported))
            .distinct()
            .firstNotNullOfOrNull(::inside)
        if (direct != null) return direct
        if (!reported.isAbsolute) {
            val suffix = reported.normalize().toString()
            goModule?.let { module ->
                if (suffix.startsWith("$module/")) {
                    // For module example.com/app, a reported example.com/app/pkg/a.go becomes
                    // pkg/a.go, resolved against cwd.
                    val relative = suffix.removePrefix("$module/")
                    inside(cwd.resolve(relative))?.let { return it }
                }
            }

            // Fall back to a unique known file whose path ends with the reported one
            val filename = reported.fileName?.toString() ?: return null
            // With known x/pkg/a.go and y/a.go, reported pkg/a.go matches only the first; two
            // matches give null.
            val file = names[filename]
                ?.singleOrNull { it == suffix || it.endsWith("/$suffix") }
                ?: return null
            return inside(root.resolve(file))
        }
        return null
    }

    fun coverage(
        record: FileCoverage,
        began: Long,
    ): FileCoverage {
        // Unresolvable paths leave the record unchanged, without a hash.
        val path = path(record.path) ?: return record
        val file = root.resolve(path)
        val modified = Files.getLastModifiedTime(file).toMillis()
        // Only hash files not modified after the run began and not too large
        val hash = if (modified <= began && Files.size(file) <= MAX_HASH_BYTES) {
            digest(Files.readAllBytes(file))
        } else {
            null
        }
        return record.copy(path = path, sourceHash = hash)
    }

    // Root-relative path of an existing regular file under root, or null
    private fun inside(candidate: Path): String? {
        // toRealPath follows symlinks and fails on missing files, so links that resolve outside
        // root are rejected.
        val real = runCatching { candidate.toRealPath() }.getOrNull() ?: return null
        if (!real.startsWith(root) || !Files.isRegularFile(real)) return null
        return root.relativize(real).toString()
    }

    companion object {
        fun digest(bytes: ByteArray): String = HexFormat.of()
            .formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))

        private const val MAX_HASH_BYTES = 8_000_000L
    }
}
