/*
 * Flags tests whose outcome differed for the same command on the same revision. find groups each
 * usable case of each finished run by revision, profile, selection and case name, and reports a
 * finding for every group that holds both a failure and a pass.
 */
package com.altatix.unittests

import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestCase

internal object OutcomeChanges {
  fun find(history: List<UnitTestAttempt>): List<TestHealthFinding> {
    val observations = linkedMapOf<Key, MutableList<Pair<UnitTestAttempt, TestCase>>>()
    history.forEach { run ->
      val revision = run.revision ?: return@forEach
      // Only runs whose status is exactly passed or failed are compared.
      if (run.status !in setOf("passed", "failed")) return@forEach
      // A case without a selector is keyed by suite and name, e.g. suite Math and name adds give
      // "Math › adds".
      val cases = (run.cases ?: emptyList()).groupBy { it.selector ?: "${it.suite} › ${it.name}" }
      cases.forEach { (name, group) ->
        // A case reported more than once in one run is ambiguous and not compared.
        val case = group.singleOrNull() ?: return@forEach
        if (case.status == CaseStatus.SKIPPED) return@forEach
        // Profile and selection are part of the key, so the same case under another command or
        // test filter is never compared.
        observations.getOrPut(Key(revision, run.profile, run.selected, name)) { mutableListOf() } += run to case
      }
    }
    return observations.mapNotNull { (key, attempts) ->
      val failed = attempts.firstOrNull { it.second.status == CaseStatus.FAILED } ?: return@mapNotNull null
      val passed = attempts.firstOrNull { it.second.status == CaseStatus.PASSED } ?: return@mapNotNull null
      TestHealthFinding(
        "Mixed outcomes",
        failed.second.file ?: "",
        failed.second.line ?: 1,
        "${key.case} failed in ${failed.first.id} and passed in ${passed.first.id}",
        "The same command on clean commit ${key.revision} produced both outcomes. Check ordering, inputs and environment before changing this test.",
      )
    }
  }

  private data class Key(
    val revision: String,
    val profile: UnitTestProfile,
    val selected: List<String>,
    val case: String,
  )
}
