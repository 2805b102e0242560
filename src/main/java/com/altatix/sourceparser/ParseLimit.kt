package com.altatix.sourceparser

/**
 * Bounds the time of the parses run inside [run], so a pathological file yields no tree, and so no
 * declarations, instead of holding its caller.
 */
object ParseLimit {
    /**
     * Two seconds.
     */
    private const val MICROS = 2_000_000L

    /**
     * Per thread, so only parses on the thread that entered run are bounded.
     */
    private val bounded = ThreadLocal<Boolean>()

    fun <T> run(block: () -> T): T {
        bounded.set(true)
        return try {
            block()
        } finally {
            // The limit ends with the block, even when the block throws.
            bounded.remove()
        }
    }

    /** The time a parse may take, in microseconds, when it runs under the limit. */
    internal fun micros(): Long? = MICROS.takeIf { bounded.get() == true }
}
