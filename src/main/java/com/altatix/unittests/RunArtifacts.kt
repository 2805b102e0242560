/*
 * Records each named report's real path, file key, size and modification time when constructed, so
 * it must be built before the command runs. Later, fresh compares a new stamp with that snapshot.
 * Names may hold "{out}", which is replaced by the output directory, and are resolved against cwd.
 * Files that resolve outside root and out, or that are not regular files, count as absent. fresh
 * adds a note and returns null for missing, unchanged or oversized reports.
 */
package com.altatix.unittests

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime

/**
 * Binds imported reports to files created or replaced after the command started.
 */
class RunArtifacts(
  names: List<String>,
  private val root: Path,
  private val cwd: Path,
  private val out: Path
) {
  private val before = names.filter(String::isNotBlank).associateWith { stamp(it) }
  fun fresh(name: String, notes: MutableList<String>): Path? {
    if (name.isBlank()) return null
    val now = stamp(name)
    // Stamps compare path, file key, size and modified time, so a replaced file or a new timestamp
    // counts as fresh. A name missing from before compares against null, so any existing file is
    // fresh.
    if (now == null || now == before[name]) {
      notes += if (name.startsWith("{out}/")) {
        "The run wrote no ${name.removePrefix("{out}/")}."
      } else {
        "No fresh report at $name"
      }
      return null
    }
    // The check is strictly greater, so a file of exactly 67,108,864 bytes is accepted.
    if (now.size > MAX_REPORT) {
      notes += "Report exceeds the 64 MiB import limit: $name"
      return null
    }
    return now.path
  }
  private data class Stamp(
    val path: Path,
    val key: Any?,
    val size: Long,
    val modified: FileTime
  )
  private fun stamp(name: String): Stamp? {
    val path = cwd.resolve(name.replace("{out}", out.toString()))
    val real = runCatching { path.toRealPath() }.getOrNull() ?: return null
    if (!(real.startsWith(root) || real.startsWith(out))) return null
    val attrs = runCatching { Files.readAttributes(real, BasicFileAttributes::class.java) }.getOrNull() ?: return null
    if (!attrs.isRegularFile) return null
    return Stamp(real, attrs.fileKey(), attrs.size(), attrs.lastModifiedTime())
  }
  companion object { const val MAX_REPORT = 64L * 1024 * 1024 }
}
