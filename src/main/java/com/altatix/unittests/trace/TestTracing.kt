package com.altatix.unittests.trace

import java.nio.file.Path

/**
 * Call-level tracing for a test run.
 *
 * [NONE] is the inert default: it never arms and finishing it does nothing.
 */
interface TestTracing {

    /**
     * Arms a recording and returns the knobs to splice into the test process, or null when tracing is
     * unavailable.
     */
    suspend fun arm(root: Path, tag: String): TraceWords?

    /** Stops recording and emits whatever it captured under [recording]. */
    suspend fun finish(recording: String)

    companion object {
        // Returning null from arm is the signal callers read as "tracing unavailable", so the
        // inert object never builds a launch.
        val NONE: TestTracing = object : TestTracing {
            override suspend fun arm(root: Path, tag: String): TraceWords? = null

            // Finishing without arming is harmless here, whatever recording id is passed.
            override suspend fun finish(recording: String) = Unit
        }
    }
}
