/*
 * Turns the report's `testResults` array into `TestCase` records, one for each `assertionResults`
 * entry, with the entry's file path as the case's file. Status maps "passed" and "failed"; any
 * other status becomes skipped.
 */
package com.altatix.unittests.report

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.nio.file.Path

/** Reads the JSON report that `jest --json` and vitest's `json` reporter write. */
class JsonFileReader : ResultFileReader {
    override fun read(file: Path, run: TestRun): List<TestCase> {
        val results = JSON.readTree(file.toFile())?.get("testResults")
        // Reports with no `testResults` array fail with an IllegalArgumentException, which
        // `JavaScriptTests.read` catches and turns into no results.
        require(results != null && results.isArray) { "Not a Jest or Vitest JSON report." }
        return results.flatMap { suite ->
            val path = suite.path("name").asText()
            suite.path("assertionResults").map { case(it, path, run) }
        }
    }

    private fun case(node: JsonNode, path: String, run: TestRun): TestCase {
        // Each case's suite and selector are built from its ancestor titles joined by spaces, for
        // example ["math", "add"] + "works" gives the selector "math add works".
        val owners = node.path("ancestorTitles").map { it.asText() }
        val name = node.path("title").asText()
        val status = when (node.path("status").asText()) {
            "passed" -> CaseStatus.PASSED
            "failed" -> CaseStatus.FAILED
            else -> CaseStatus.SKIPPED
        }
        // The failure messages are joined with newlines; an empty list gives null, so a passing
        // case carries no message, expected or actual value.
        val failure = node.path("failureMessages").joinToString("\n") { it.asText() }.ifEmpty { null }
        val compared = Assertion.of(failure)
        // The failure's line is the first frame in the test's own file; else where the case stands.
        val frame = failure?.let { Regex(Regex.escape(path) + """:(\d+):\d+""").find(it) }?.groupValues?.get(1)?.toIntOrNull()
        // Present only when the runner reported locations, which Jest's `--testLocationInResults`
        // provides; otherwise it is null and the stack frame alone sets the line.
        val declared = node.path("location").path("line").takeIf { it.isNumber }?.asInt()
        return TestCase(
            suite = owners.joinToString(" "),
            name = name,
            status = status,
            message = Assertion.message(failure),
            expected = compared?.first,
            actual = compared?.second,
            file = path.takeIf { it.isNotEmpty() }?.let(run::relative),
            line = frame ?: declared,
            durationMs = node.path("duration").takeIf { it.isNumber }?.asDouble()?.toLong(),
            selector = (owners + name).joinToString(" "),
        )
    }

    private companion object {
        val JSON = jacksonObjectMapper()
    }
}
