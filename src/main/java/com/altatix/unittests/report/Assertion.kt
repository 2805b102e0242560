package com.altatix.unittests.report

/**
 * Recovers `(expected, actual)` from an assertion failure's message, across several
 * assertion message formats. Ordering inside a pair is fixed (expected, actual).
 *
 * **Ordering is per form, not per framework.** A few assertions phrase the pair
 * actual-first; those are normalised here.
 */
object Assertion {

    /**
     * Order matters: the first form whose pattern finds a match wins, so the specific one-line
     * JUnit form is tried before the looser line-based forms that could also match the same text.
     */
    private val FORMS: List<Form> = listOf(
        // JUnit: expected:<...> but was:<...>
        Form(Regex("expected:\\s*<(.*?)>\\s*but was:\\s*<(.*?)>", RegexOption.DOT_MATCHES_ALL)),
        // "expected:" / "but was:" on separate lines.
        Form(Regex("(?m)^\\s*expected:\\s*(.+?)\\s*\\n\\s*but was:\\s*(.+?)\\s*$")),
        // "expected :" / "actual :" on separate lines.
        Form(Regex("(?m)^\\s*expected\\s*:\\s*(.+?)\\s*\\n\\s*actual\\s*:\\s*(.+?)\\s*$")),
        // Rust (assert_eq!): actual-first.
        Form(Regex("(?m)^\\s*left:\\s*(.+?)\\s*\\n\\s*right:\\s*(.+?)\\s*$"), actualFirst = true),
        // jest: "Expected:" / "Received:".
        Form(Regex("(?m)^\\s*Expected:\\s*(.+?)\\s*\\n\\s*Received:\\s*(.+?)\\s*$")),
        // XCTest: actual-first.
        Form(Regex("\\(\"(.*?)\"\\) is not equal to \\(\"(.*?)\"\\)", RegexOption.DOT_MATCHES_ALL), actualFirst = true),
        // "AssertionError: a != b": actual-first.
        Form(Regex("(?m)^AssertionError:\\s*(.+?)\\s*!=\\s*(.+?)\\s*$"), actualFirst = true),
        // Chai, as Vitest words it: "expected 1 to be 2", actual-first.
        Form(Regex("(?m)^(?:\\w*Error: )?expected (.+?) to (?:be|equal|deeply equal|strictly equal) (.+?)(?: // .*)?$"), actualFirst = true),
        // pytest: actual-first.
        Form(Regex("(?m)^\\s*(?:E\\s+)?assert\\s+(.+?)\\s*==\\s*(.+?)\\s*$"), actualFirst = true),
    )

    // Matches a terminal colour escape.
    private val COLOUR = Regex("\\u001B\\[[0-9;]*[A-Za-z]")

    // Lines that start a stack trace.
    private val FRAMES = listOf(
        Regex("^\\s+at\\s+\\S"),                             // JVM, JS, Android
        Regex("^\\s*File \"[^\"]+\", line \\d+"),            // Python
        Regex("^stack backtrace:"),                          // Rust
        Regex("^\\s*Traceback \\(most recent call last\\)"),  // Python, uncaught
    )

    /** `Pair(expected, actual)`, or null when no pair can be recovered. */
    fun of(message: String?): Pair<String, String>? {
        if (message == null) return null
        // Colour is stripped before matching, otherwise escape codes inside the captured groups or
        // between "expected" and "but was" would break or pollute the match.
        val text = plain(message)
        for (form in FORMS) {
            val m = form.pattern.find(text) ?: continue
            val first = m.groupValues[1]
            val second = m.groupValues[2]
            // For actual-first forms the groups are swapped, so "left: 1 / right: 2" yields
            // expected "2" and actual "1".
            return if (form.actualFirst) second to first else first to second
        }
        return null
    }

    /** Colour escapes stripped. */
    fun plain(text: String): String = COLOUR.replace(text, "")

    /**
     * The failure message: everything before the first stack-frame line, colour stripped.
     * Null when nothing remains.
     */
    fun message(text: String?): String? {
        text ?: return null
        val lines = plain(text).lines()
        // A line counts as a frame start if any frame pattern matches it; cut is -1 when none
        // does, and then every line is kept.
        val cut = lines.indexOfFirst { line -> FRAMES.any { it.containsMatchIn(line) } }
        val kept = if (cut < 0) lines else lines.take(cut)
        // A message made only of whitespace, or one that starts with a frame line, becomes null
        // rather than "".
        return kept.joinToString("\n").trim().ifEmpty { null }
    }

    private class Form(val pattern: Regex, val actualFirst: Boolean = false)
}
