/*
 * Reads each listed test file under root and reports duplicate contents and suspicious lines. A
 * file is skipped if it cannot be resolved through links, lies outside the real root, is not a
 * regular file, exceeds 2,000,000 bytes, is empty or contains a zero byte. A SHA-256 map shared
 * across the whole call pairs each later duplicate with the first path seen. Each line is tested
 * for a constant assertion before a fixed sleep, so a line yields at most one finding.
 */
package com.altatix.unittests

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat

class TestHealthScan {
  fun scan(root: Path, paths: List<String>): List<TestHealthFinding> {
    val findings = mutableListOf<TestHealthFinding>()
    val hashes = mutableMapOf<String, String>()
    // Resolved paths are compared with the real root, so a relative or linked root keeps its files.
    val real = runCatching { root.toRealPath() }.getOrDefault(root)
    paths.forEach { relative ->
      val file = runCatching { root.resolve(relative).toRealPath() }.getOrNull() ?: return@forEach
      if (!file.startsWith(real) || !Files.isRegularFile(file) || Files.size(file) > MAX_SOURCE) return@forEach
      val bytes = Files.readAllBytes(file)
      if (bytes.isEmpty() || 0.toByte() in bytes) return@forEach
      val text = String(bytes, Charsets.UTF_8)
      val hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
      // putIfAbsent returns the earlier path, so with three identical files both the second and
      // third are reported against the first.
      hashes.putIfAbsent(hash, relative)?.let { first ->
        findings += TestHealthFinding(
          "Possible duplicate",
          relative,
          1,
          first,
          "These files have identical content. Compare discovery, fixtures and runtime targets before suggesting removal."
        )
      }
      text.lineSequence().forEachIndexed { offset, current ->
        val line = current.trim()
        val finding = when {
          // matches needs the whole trimmed line, so "assertTrue(true);" is flagged but
          // "assertTrue(true) // x" is not.
          line.matches(CONSTANT) -> TestHealthFinding(
            "Constant assertion",
            relative,
            offset + 1,
            line,
            "This expression always passes. Review other assertions and fixture behavior before suggesting removal."
          )
          // The pattern is anchored and needs a digit literal, so "sleep(5)" matches but
          // "sleep(delay)" does not.
          SLEEP.containsMatchIn(current.trimStart()) -> TestHealthFinding(
            "Timing dependency",
            relative,
            offset + 1,
            line,
            "A fixed sleep can depend on machine speed. Check which observable condition this test could wait for."
          )
          else -> null
        }
        finding?.let(findings::add)
      }
    }
    return findings
  }
  private companion object {
    const val MAX_SOURCE = 2_000_000L
    val CONSTANT = Regex(
      """(?:assert\s+(?:True|true)|(?:assertTrue|assert)\((?:true|True)\)|expect\(true\)\.toBe\(true\))\s*;?"""
    )
    val SLEEP = Regex(
      """^(?:await\s+)?(?:Thread\.sleep|time\.sleep|Thread\.Sleep|sleep|usleep|Task\.Delay)\s*(?:\(\s*\d|\s+\d)"""
    )
  }
}
