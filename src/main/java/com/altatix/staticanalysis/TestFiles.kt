package com.altatix.staticanalysis

/** The test-file naming rules of the runners the unit-test module reads. */
object TestFiles {
    private val SCRIPT = setOf("js", "jsx", "mjs", "cjs", "ts", "tsx", "mts", "cts")
    private val FOLDERS = setOf("test", "tests", "__tests__")

    fun isTest(path: String): Boolean {
        val name = path.substringAfterLast('/')
        val ext = name.substringAfterLast('.', "")
        // For "src/a.test.ts", ext is "ts" and stem is "a.test"; a name without a dot has ext ""
        // and keeps its whole name as stem.
        val stem = name.removeSuffix(".$ext")
        // The file name is dropped, so a file named "test" does not count as a test folder.
        val folders = path.split('/').dropLast(1)
        return when {
            ext == "py" && (stem.startsWith("test_") || stem.endsWith("_test")) -> true
            ext == "go" && stem.endsWith("_test") -> true
            ext in SCRIPT && (stem.endsWith(".test") || stem.endsWith(".spec") || stem.endsWith("_test")) -> true
            (ext == "java" || ext == "kt") && listOf("Test", "Tests", "IT").any { stem.endsWith(it) } -> true
            ext == "swift" && stem.endsWith("Tests") -> true
            // Rust files under tests/ are integration tests, and so is anything in a test folder.
            folders.any { it in FOLDERS } -> true
            else -> "/src/test/" in "/$path"
        }
    }
}
