package com.altatix.unittests.suite

/**
 * JVM (JUnit): a fully-qualified class name maps to `<pkg>/<Outer>.kt` or `.java`
 * (inner classes map to their outer file), but only when exactly one of them resolves.
 */
internal object JvmSuiteFiles : SuiteFiles {
    override fun candidates(suite: String, place: SuitePlace): List<String> {
        // Drops everything from the first '$', so "a.B$C" maps to a/B.
        val outer = suite.substringBefore('$').replace('.', '/')
        val paths = listOfNotNull(place.bindings.path("$outer.kt"), place.bindings.path("$outer.java"))
        // If both .kt and .java resolve, the match is ambiguous and nothing is returned.
        return listOfNotNull(paths.singleOrNull())
    }
}
