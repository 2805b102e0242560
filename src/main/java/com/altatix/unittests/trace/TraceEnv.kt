package com.altatix.unittests.trace

/**
 * The env values that wire a runtime's native side into a traced test process. Pure string work: the
 * caller resolves the agent path and current values, this only composes the final knob.
 */
object TraceEnv {

    /**
     * Appends `--import=<agent>` to an existing NODE_OPTIONS rather than overwriting it, so a node
     * option already set keeps working alongside the trace agent.
     */
    fun nodeOptions(import: String, current: String? = System.getenv("NODE_OPTIONS")): String =
        listOf(current?.trim()?.takeIf { it.isNotEmpty() }, "--import=$import")
            .filterNotNull()
            .joinToString(" ")

    /** Puts the shim folder first on PYTHONPATH. */
    fun pythonPath(folder: String, current: String? = System.getenv("PYTHONPATH")): String =
        listOf(folder, current?.takeIf { it.isNotEmpty() }).filterNotNull().joinToString(":")
}
