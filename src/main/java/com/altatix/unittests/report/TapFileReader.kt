package com.altatix.unittests.report

import java.nio.file.Files
import java.nio.file.Path

class TapFileReader : ResultFileReader {
    override fun read(file: Path, run: TestRun): List<TestCase> {
        val cases = mutableListOf<TestCase>()
        var planned: Int? = null
        Files.newBufferedReader(file).use { reader ->
            for (line in reader.lineSequence()) {
                // A bail-out line stops the read with an error that carries the line.
                require(!line.startsWith("Bail out!")) { line }
                PLAN.matchEntire(line)?.let { planned = it.groupValues[1].toInt() }
                POINT.matchEntire(line)?.let { match ->
                    val status = when {
                        match.groupValues[3].isNotEmpty() -> CaseStatus.SKIPPED
                        match.groupValues[1].isNotEmpty() -> CaseStatus.FAILED
                        else -> CaseStatus.PASSED
                    }
                    val name = match.groupValues[2].ifBlank { "Point ${cases.size + 1}" }
                    cases += TestCase(name = name, status = status)
                }
            }
        }
        // Fails if no plan line was seen or if its count differs from the parsed points; when
        // there are several plan lines, the last one is used.
        require(planned == cases.size) { "Incomplete or missing TAP plan." }
        return cases
    }

    private companion object {
        val PLAN = Regex("""1\.\.(\d+)(?:\s+#.*)?\s*""")
        val POINT = Regex("""(not )?ok\b(?:\s+\d+)?(?:\s+-)?\s*(.*?)(?:\s*#\s*(SKIP|TODO)\b.*)?\s*""", RegexOption.IGNORE_CASE)
    }
}
