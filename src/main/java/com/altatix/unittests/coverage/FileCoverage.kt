/*
 * Immutable coverage record for one path; every field except path and hits defaults to null or
 * empty.
 */
package com.altatix.unittests.coverage

data class FileCoverage(
    val path: String,
    val hits: Map<Int, Long>,
    val branchesHit: Int? = null,
    val branchesTotal: Int? = null,
    val sourceHash: String? = null,
    val blocks: List<StatementBlock> = emptyList(),
    val branches: Map<Int, BranchCount> = emptyMap(),
)
