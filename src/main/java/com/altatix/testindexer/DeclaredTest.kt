package com.altatix.testindexer

/**
 * A test or suite a file declares: [owners] are the enclosing suites' names, outermost first;
 * [first] and [last] its 1-based lines.
 */
data class DeclaredTest(val name: String, val owners: List<String>, val kind: TestKind, val first: Int, val last: Int)
