/*
 * Parses a Go coverprofile into one FileCoverage per source path. The first line must name one of
 * the three known modes. Each later non-blank line must match the block pattern and becomes a
 * StatementBlock, grouped by path in first-seen order. The results carry blocks only, with empty
 * hits.
 */
package com.altatix.unittests.coverage

import java.nio.file.Files
import java.nio.file.Path

class GoCoverageReader : CoverageReader {
    override fun read(file: Path): List<FileCoverage> {
        val blocks = linkedMapOf<String, MutableList<StatementBlock>>()
        Files.newBufferedReader(file).use { input ->
            val mode = input.readLine()
            // An empty file gives a null first line, which is not in MODES and so fails here too.
            require(mode in MODES) { "Invalid Go coverprofile mode." }
            input.lineSequence()
                .filter(String::isNotBlank)
                .forEach { line ->
                    val result = BLOCK.matchEntire(line)
                    requireNotNull(result) { "Invalid Go coverprofile record." }
                    // For "a/b.go:3.2,5.10 2 1" the groups give path a/b.go, first 3, last 5,
                    // statements 2, count 1; column numbers are dropped.
                    blocks.getOrPut(result.groupValues[1]) { mutableListOf() } += StatementBlock(
                        first = result.groupValues[2].toInt(),
                        last = result.groupValues[3].toInt(),
                        statements = result.groupValues[4].toInt(),
                        count = result.groupValues[5].toLong(),
                    )
                }
        }
        return blocks.map { (path, records) -> FileCoverage(path = path, hits = emptyMap(), blocks = records) }
    }

    private companion object {
        val MODES = setOf("mode: set", "mode: count", "mode: atomic")

        // file:startLine.col,endLine.col statements count
        val BLOCK = Regex("(.+):(\\d+)\\.\\d+,(\\d+)\\.\\d+\\s+(\\d+)\\s+(\\d+)")
    }
}
