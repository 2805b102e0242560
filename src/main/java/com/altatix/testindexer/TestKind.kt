package com.altatix.testindexer

/** A declared test case, or a suite that groups cases. */
enum class TestKind { TEST, SUITE }
