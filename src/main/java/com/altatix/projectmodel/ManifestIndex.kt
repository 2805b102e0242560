package com.altatix.projectmodel

/** Finds manifests among a project's files by their file name. */
class ManifestIndex(private val files: List<String>) {
    /**
     * Only the last segment is compared: "a/Cargo.toml" matches "Cargo.toml", "Cargo.toml.bak"
     * does not.
     */
    fun named(names: Set<String>): List<String> = files.filter { it.substringAfterLast('/') in names }
}
