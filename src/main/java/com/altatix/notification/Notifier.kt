package com.altatix.notification

/** Tells [listener] when work begins and how it ends. */
class Notifier(private val listener: (Work, String) -> Unit) {
    /** Announces [work] and returns it in progress, to be ended once. */
    fun begin(work: Work): Progress {
        // The listener hears "started" before the caller holds the progress, so any ending follows
        // it.
        listener(work, "started")
        return Progress(work)
    }

    /** Work in progress. */
    inner class Progress(val work: Work) {
        fun done(summary: String) = listener(work, "done: $summary")

        fun failed(reason: String) = listener(work, "failed: $reason")

        fun cancelled() = listener(work, "cancelled")
    }
}
