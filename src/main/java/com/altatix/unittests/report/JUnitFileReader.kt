package com.altatix.unittests.report

import java.nio.file.Path

/** Reads a profile's own JUnit XML report. */
class JUnitFileReader : ResultFileReader {
    /**
     * An unreadable report throws here instead of yielding no cases.
     */
    override fun read(file: Path, run: TestRun): List<TestCase> =
        JUnitXml.read(file, run::relative) ?: throw IllegalArgumentException("Unreadable JUnit XML report ${file.fileName}.")
}
