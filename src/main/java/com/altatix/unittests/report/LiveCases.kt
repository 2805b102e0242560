package com.altatix.unittests.report

/**
 * Turns a console line into a case the moment the runner prints one.
 */
class LiveCases {

    private val found = ArrayList<TestCase>()

    /** Cargo names a case a line apart from its outcome, so this keeps the name between the two. */
    private var open: String? = null

    /** Go runs its cases, then names the package in a single line after them. */
    private var unpackaged = 0

    /** Everything found so far, of a run that is still going. */
    val cases: List<TestCase> get() = found

    /** Takes one line, and says whether it was a case. */
    fun feed(line: String): Boolean {
        val text = Assertion.plain(line).trimEnd()
        // Cargo is tried before every other form, so a pending name from a previous line is
        // resolved or replaced before any other runner's pattern can claim the line.
        cargo(text)?.let { return add(it) }
        // A summary line ends the cargo block, so a name still waiting for its outcome is dropped
        // rather than paired with a later line.
        if (open != null && text.startsWith("test result:")) open = null

        GO_PACKAGE.matchEntire(text)?.let { done ->
            // The package line comes after its cases, so it names the ones still without a package.
            if (unpackaged == 0) return false
            // With three cases found and two unpackaged, this rewrites indices 1 and 2, the last
            // two added.
            for (index in found.size - unpackaged until found.size) {
                found[index] = found[index].copy(suite = done.groupValues[2])
            }
            unpackaged = 0
            return true
        }

        GO.matchEntire(text)?.let {
            // Counted only when the case was added, so a case refused at the cap does not make
            // the package loop reach one case further back.
            val added = add(
                TestCase(
                    suite = "",
                    name = it.groupValues[2],
                    status = status(it.groupValues[1]),
                    durationMs = seconds(it.groupValues[3]),
                ),
            )
            if (added) unpackaged++
            return added
        }

        NODE.matchEntire(text)?.let {
            val skipped = it.groupValues[1] == "﹣" || it.groupValues[4].isNotEmpty()
            val status = when {
                skipped -> CaseStatus.SKIPPED
                it.groupValues[1] == "✔" -> CaseStatus.PASSED
                else -> CaseStatus.FAILED
            }

            return add(
                TestCase(
                    suite = NODE_TOP_LEVEL,
                    name = it.groupValues[2],
                    status = status,
                    durationMs = it.groupValues[3].toDoubleOrNull()?.toLong(),
                ),
            )
        }

        PYTEST.matchEntire(text)?.let {
            return add(
                TestCase(
                    suite = it.groupValues[1].substringBeforeLast("::"),
                    name = it.groupValues[1].substringAfterLast("::"),
                    status = when (it.groupValues[2]) {
                        "PASSED", "XPASS" -> CaseStatus.PASSED
                        "SKIPPED", "XFAIL" -> CaseStatus.SKIPPED
                        else -> CaseStatus.FAILED
                    },
                ),
            )
        }

        GRADLE.matchEntire(text)?.let {
            return add(
                TestCase(
                    suite = it.groupValues[1],
                    name = it.groupValues[2],
                    status = status(it.groupValues[3]),
                    selector = "${it.groupValues[1]}#${it.groupValues[2]}",
                ),
            )
        }

        JEST.matchEntire(text)?.let {
            return add(
                TestCase(
                    suite = "",
                    name = it.groupValues[2],
                    status = when (it.groupValues[1]) {
                        "✓" -> CaseStatus.PASSED
                        "○", "↓" -> CaseStatus.SKIPPED
                        else -> CaseStatus.FAILED
                    },
                    durationMs = it.groupValues[3].ifEmpty { it.groupValues[4] }.toDoubleOrNull()?.toLong(),
                ),
            )
        }

        return false
    }

    /** `test path::name ... ok` at once, or the path a line earlier and its outcome after. */
    private fun cargo(text: String): TestCase? {
        val path: String
        val outcome: String

        val whole = CargoTest.CASE.matchEntire(text)
        if (whole != null) {
            path = whole.groupValues[1]
            outcome = whole.groupValues[2]
        } else {
            val started = open
            // The outcome pattern is only tried while a name is pending, so a bare "ok" elsewhere
            // is never read as a cargo result.
            val ended = if (started != null) CargoTest.OUTCOME.matchEntire(text) else null
            if (started == null || ended == null) {
                // A line that starts a case without its outcome replaces any name still pending.
                CargoTest.STARTED.matchEntire(text)?.let { open = it.groupValues[1] }

                return null
            }

            path = started
            outcome = ended.groupValues[1]
        }

        // Cleared on both paths so the next outcome line cannot reuse this name.
        open = null

        return TestCase(
            suite = path.substringBeforeLast("::", ""),
            name = path.substringAfterLast("::"),
            status = when (outcome) {
                "ok" -> CaseStatus.PASSED
                "FAILED" -> CaseStatus.FAILED
                else -> CaseStatus.SKIPPED
            },
        )
    }

    private fun add(case: TestCase): Boolean {
        // Past the cap, lines are still consumed but reported as not being cases, which bounds
        // memory on very long runs.
        if (found.size >= MAX_CASES) return false
        found += case

        return true
    }

    private fun status(word: String) = when (word) {
        "PASS", "PASSED" -> CaseStatus.PASSED
        "FAIL", "FAILED" -> CaseStatus.FAILED
        else -> CaseStatus.SKIPPED
    }

    /**
     * Go prints seconds: "0.25" gives 250 ms; an unreadable value gives null.
     */
    private fun seconds(value: String) = value.toDoubleOrNull()?.times(1000)?.toLong()

    private companion object {
        const val MAX_CASES = 100_000

        val GO = Regex("^\\s*--- (PASS|FAIL|SKIP): (\\S+) \\(([\\d.]+)s\\)$")
        val GO_PACKAGE = Regex("^(ok|FAIL)\\s+(\\S+)\\s+(?:[\\d.]+s|\\(cached\\)).*$")

        // Suite name for node's cases, whose lines name no suite.
        const val NODE_TOP_LEVEL = "test"

        val NODE =
            Regex("^\\s*(✔|✖|﹣)\\s+(.+?)(?:\\s+\\((\\d+(?:\\.\\d+)?)ms\\))?(\\s+# (?:SKIP|TODO).*)?$")

        val PYTEST = Regex("^(\\S+::\\S+)\\s+(PASSED|FAILED|SKIPPED|XFAIL|XPASS|ERROR)(?:\\s+\\[\\s*\\d+%])?$")
        val GRADLE = Regex("^(\\S+) > (.+?) (PASSED|FAILED|SKIPPED)$")
        val JEST = Regex("^\\s*(✓|✕|×|↓|○)\\s+(?:skipped\\s+)?(.+?)(?:\\s+(\\d+(?:\\.\\d+)?)\\s?ms)?(?:\\s+\\((\\d+(?:\\.\\d+)?)\\s?ms\\))?$")
    }
}
