package com.altatix.unittests

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * A root's own test data in [directory]: the saved Run profiles in `profiles.json`, and each run's
 * folder under `runs/`, where its finished attempt is kept as `attempt.json`.
 */
class UnitTestArchive(private val directory: Path) {
    private val profilesFile get() = directory.resolve("profiles.json")

    /**
     * No profiles file means no saved profiles.
     */
    fun profiles(): List<UnitTestProfile> =
        if (Files.isRegularFile(profilesFile)) JSON.readValue(profilesFile.toFile()) else emptyList()

    /** Saves [profile], replacing a saved one of the same name. */
    fun save(profile: UnitTestProfile) {
        // The new profile goes last, so a replaced one moves to the end of the list.
        val kept = profiles().filterNot { it.name == profile.name }
        write(profilesFile, JSON.writeValueAsString(kept + profile))
    }

    /** A run's own folder. */
    fun folder(id: String): Path = directory.resolve("runs").resolve(id)

    fun finish(attempt: UnitTestAttempt) {
        // The run's folder is made on first finish; a later finish overwrites the attempt.
        write(Files.createDirectories(folder(attempt.id)).resolve(ATTEMPT), JSON.writeValueAsString(attempt))
    }

    /** Every kept attempt, newest first. */
    fun history(): List<UnitTestAttempt> {
        val runs = directory.resolve("runs")
        if (!Files.isDirectory(runs)) return emptyList()
        // The stream from Files.list is closed before reading; folders without an attempt.json are
        // skipped.
        return Files.list(runs).use { folders -> folders.toList() }
            .map { it.resolve(ATTEMPT) }
            .filter { Files.isRegularFile(it) }
            .map { JSON.readValue<UnitTestAttempt>(it.toFile()) }
            .sortedByDescending { it.startedAt }
    }

    fun attempt(id: String): UnitTestAttempt {
        val file = folder(id).resolve(ATTEMPT)
        // Refused with 404 when the run has no finished attempt.
        if (!Files.isRegularFile(file)) throw UnitTestRefusal(404, "This run is not in the history.")
        return JSON.readValue(file.toFile())
    }

    // Written beside the target and moved over it, so a reader never sees half a file.
    private fun write(file: Path, text: String) {
        Files.createDirectories(file.parent)
        val next = file.resolveSibling("${file.fileName}.next")
        Files.writeString(next, text)
        // ATOMIC_MOVE throws when the file system cannot rename atomically, leaving the .next file
        // in place.
        Files.move(next, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private companion object {
        const val ATTEMPT = "attempt.json"

        // Derived properties such as a profile's preview are written too, and skipped on reading.
        val JSON = jacksonObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
    }
}
