package com.altatix.testindexer

/** The declarations an index holds for a file whose content hashed to [hash]; [pkg] is its package. */
data class IndexedTests(val hash: String, val pkg: String?, val tests: List<DeclaredTest>)
