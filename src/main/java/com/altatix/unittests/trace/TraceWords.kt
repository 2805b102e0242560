package com.altatix.unittests.trace

/**
 * What the test process is spliced with so it can record: the recording id plus whichever native knobs
 * a runtime reads (an agent, an --import path for Node, a PYTHONPATH shim for Python, a Go tool, an
 * LLDB driver). Null fields mean the runtime has no such hook.
 */
data class TraceWords(
    val recording: String,
    val env: Map<String, String>,
    val agent: String? = null,
    val include: List<String> = emptyList(),
    val nodeImport: String? = null,
    val pythonPath: String? = null,
    val goTool: List<String> = emptyList(),
    val lldbDriver: String? = null,
)
