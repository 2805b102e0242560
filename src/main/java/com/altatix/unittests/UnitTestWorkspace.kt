/*
 * Declares the unit-test operations for one workspace, each keyed by its root path: reading and
 * saving profiles, starting, rerunning and stopping attempts, and reading history, health
 * findings, changed coverage and logs.
 */
package com.altatix.unittests

import com.altatix.unittests.coverage.ChangedCoverage
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow

/** Unit-test operations for a workspace root. */
interface UnitTestWorkspace {
    suspend fun profiles(root: Path): List<UnitTestProfile>
    suspend fun filePlans(root: Path, file: String): FileTestActions
    suspend fun save(root: Path, profile: UnitTestProfile)
    suspend fun start(root: Path, profile: UnitTestProfile, suite: String, case: String): UnitTestAttempt
    suspend fun rerunFailed(root: Path, id: String): UnitTestAttempt
    suspend fun stop(root: Path, id: String)
    suspend fun history(root: Path): List<UnitTestAttempt>
    /**
     * Unlike the other members, this does not suspend; it returns a Flow of attempts that the
     * caller collects.
     */
    fun watch(root: Path): Flow<UnitTestAttempt>
    suspend fun health(root: Path): List<TestHealthFinding>
    suspend fun changed(root: Path, id: String, base: String, head: String): ChangedCoverage?
    suspend fun log(root: Path, id: String): String
}
