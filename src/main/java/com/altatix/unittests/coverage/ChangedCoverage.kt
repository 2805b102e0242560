/*
 * Narrows a coverage report to the lines changed between two Git revisions, then orders files by
 * how much changed code is uncovered. Each changed file lands in measured, in unmeasured when the
 * report has no entry for its head path, or in unmatched when its head text is unreadable, hashes
 * differently from the recorded source, or its base text is missing. Measured files keep only the
 * hits, branches and blocks that touch an edit.
 */
package com.altatix.unittests.coverage

import com.altatix.git.GitRepository
import com.altatix.unittests.UnitTestRefusal
import java.nio.file.Path

data class ChangedCoverage(
    val measured: List<FileCoverage>,
    val unmeasured: List<String>,
    val unmatched: List<String>,
) {
    companion object {
        /** Narrows coverage to the lines changed between the base and head revisions. */
        fun read(root: Path, base: String, head: String, coverage: List<FileCoverage>): ChangedCoverage {
            val repo = GitRepository.find(root) ?: throw UnitTestRefusal(400, "Open a Git repository to review changed lines.")
            // use closes the repository whether read returns or throws a refusal.
            repo.use { git ->
                val before = git.resolve(base)?.takeIf { !it.isWorktree }
                    ?: throw UnitTestRefusal(400, "Select a valid base commit.")
                // Unlike the base, the head is not checked with isWorktree, so it may resolve to
                // the worktree.
                val after = git.resolve(head) ?: throw UnitTestRefusal(400, "Select a valid head revision.")
                val byPath = coverage.associateBy { it.path }
                val measured = mutableListOf<FileCoverage>()
                val unmeasured = mutableListOf<String>()
                val drift = mutableListOf<String>()
                for (change in git.changes(before, after)) {
                    // Changes without a head path are skipped and appear in none of the three
                    // lists.
                    val path = change.headPath ?: continue
                    val file = byPath[path] ?: run { unmeasured += path; continue }
                    val head = git.text(after, path)
                    val baseText = change.basePath?.let { git.text(before, it) }
                    // An added file with no base path is compared against empty base text instead
                    // of going to unmatched.
                    if (
                        head == null ||
                        file.sourceHash != SourceBindings.digest(head.toByteArray()) ||
                        (baseText == null && change.basePath != null)
                    ) {
                        drift += path
                        continue
                    }
                    // Edits with no head lines cover no head line, so they are dropped.
                    val edits = GitRepository.edits(baseText.orEmpty(), head).filter { it.headLines > 0 }
                    var index = 0
                    fun overlaps(first: Int, last: Int): Boolean {
                        while (index < edits.size && edits[index].headStart + edits[index].headLines <= first) index++
                        return index < edits.size && edits[index].headStart <= last
                    }
                    val lines = file.hits.toSortedMap().filterKeys { overlaps(it, it) }
                    // Reset the cursor so the branch pass starts again from the first edit.
                    index = 0
                    val branches = file.branches.toSortedMap().filterKeys { overlaps(it, it) }
                    index = 0
                    val regions = file.blocks.sortedBy { it.first }.filter { overlaps(it.first, it.last) }
                    // Files with nothing on changed lines are left out of all three lists.
                    if (lines.isEmpty() && branches.isEmpty() && regions.isEmpty()) continue
                    measured += file.copy(
                        hits = lines,
                        branchesHit = branches.takeIf { it.isNotEmpty() }?.values?.sumOf { it.hit },
                        branchesTotal = branches.takeIf { it.isNotEmpty() }?.values?.sumOf { it.total },
                        blocks = regions,
                        branches = branches,
                    )
                }
                // Missed lines, branches and statements put the worst-covered files first.
                val cost = measured.associate { file ->
                    file.path to file.hits.values.count { it == 0L } +
                        file.branches.values.sumOf { it.total - it.hit } +
                        file.blocks.filter { it.count == 0L }.sumOf { it.statements }
                }
                // Ties keep change order. For example, 2 unhit lines, a branch with 1 of 3 hit,
                // and an unrun 4-statement block cost 8.
                return ChangedCoverage(measured.sortedByDescending { cost.getValue(it.path) }, unmeasured, drift)
            }
        }
    }
}
