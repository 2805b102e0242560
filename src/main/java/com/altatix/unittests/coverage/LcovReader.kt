/*
 * Streams an LCOV report once, gathering per-source line hit counts and per-branch taken flags,
 * then builds one FileCoverage per source in report order. An SF: line sets the current source and
 * end_of_record clears it, so DA: and BRDA: lines outside a record fail requireNotNull. Branch
 * totals stay null for sources without BRDA lines.
 */
package com.altatix.unittests.coverage

import java.nio.file.Files
import java.nio.file.Path

class LcovReader : CoverageReader {
  override fun read(file: Path): List<FileCoverage> {
    val hitsByFile = linkedMapOf<String, MutableMap<Int, Long>>()
    val branchHitsByFile = linkedMapOf<String, MutableMap<String, Boolean>>()
    var current: String? = null

    // Parse the file once, streaming all records without loading entire file
    Files.newBufferedReader(file).use { reader ->
      reader.lineSequence().forEach { line ->
        when {
          line.startsWith("SF:") -> {
            val path = line.removePrefix("SF:")
            // getOrPut lets a source repeated across records keep its earlier hits, and guarantees
            // the getValue below finds an entry.
            hitsByFile.getOrPut(path) { linkedMapOf() }
            current = path
          }
          line == "end_of_record" -> {
            current = null
          }
          line.startsWith("DA:") -> {
            val parts = line.removePrefix("DA:").split(',')
            val filePath = requireNotNull(current)
            val fileHits = hitsByFile.getValue(filePath)
            // LCOV DA:<line>,<hits> — merge multiple records for the same line by keeping the highest count
            val lineNumber = parts[0].toInt()
            require(lineNumber > 0)
            val hits = parts[1].toLong()
            require(hits >= 0)
            fileHits.merge(lineNumber, hits) { old, new -> maxOf(old, new) }
          }
          line.startsWith("BRDA:") -> {
            // LCOV BRDA:<line>,<block>,<branch>,<taken> — track branch coverage
            val tail = line.substringAfterLast(',')
            // For "BRDA:12,0,1,3" the key is "BRDA:12,0,1" and the tail is "3", so the branch
            // counts as taken. A tail of "-" counts as not taken.
            val branchKey = line.substringBeforeLast(',')
            val taken = tail != "-" && tail.toLong() > 0
            val filePath = requireNotNull(current)
            val branches = branchHitsByFile.getOrPut(filePath) { linkedMapOf() }
            // A branch repeated across records counts as taken if any record took it.
            branches.merge(branchKey, taken) { old, new -> old || new }
          }
        }
      }
    }

    // Build FileCoverage records from parsed data
    require(hitsByFile.isNotEmpty()) { "No LCOV source records found." }

    return hitsByFile.map { (path, lines) ->
      // Summarize branch coverage by line number and aggregate
      val branches =
        branchHitsByFile[path].orEmpty()
          .entries
          .groupBy { chunk ->
            // Extract line number from BRDA key (format: "BRDA:<line>,<block>,<branch>")
            chunk.key.substringAfter(':').substringBefore(',').toInt()
          }
          .mapValues { chunk ->
            BranchCount(chunk.value.count { it.value }, chunk.value.size)
          }
      val branchTotal = branches.values.sumOf { it.total }
      val branchHit = branches.values.sumOf { it.hit }
      FileCoverage(
        path = path,
        hits = lines,
        branchesHit = if (branches.isNotEmpty()) branchHit else null,
        branchesTotal = if (branches.isNotEmpty()) branchTotal else null,
        branches = branches,
      )
    }
  }
}
