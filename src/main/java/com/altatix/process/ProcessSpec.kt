package com.altatix.process

import java.nio.file.Path

/**
 * A process to start: [env] is laid over the inherited environment; with [stdin] the child gets an
 * empty standard input that is closed at once.
 */
data class ProcessSpec(
    val args: List<String>,
    val cwd: Path,
    val env: Map<String, String> = emptyMap(),
    val stdin: Boolean = false,
)
