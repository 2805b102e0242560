package com.altatix.unittests.trace

/**
 * The rewritten command for a traced run: launched args, the extra env knobs to splice in, and files
 * to write into the launch directory before running.
 */
data class TraceLaunch(
    val args: List<String>,
    val env: Map<String, String> = emptyMap(),
    val files: Map<String, String> = emptyMap(),
)
