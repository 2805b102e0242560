package com.altatix.unittests.suite

/**
 * Maps a test-suite name to the source file(s) that hold it, per language. A suite
 * resolves to one file, several, or none; returns root-relative paths.
 */
internal interface SuiteFiles {
    fun candidates(suite: String, place: SuitePlace): List<String>

    companion object {
        // Unknown or null ids give null, meaning no suite mapping for that language.
        fun of(id: String?): SuiteFiles? = when (id) {
            "jvm" -> JvmSuiteFiles
            "go" -> GoSuiteFiles
            "cargo" -> CargoSuiteFiles
            else -> null
        }
    }
}
