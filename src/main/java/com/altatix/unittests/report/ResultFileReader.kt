package com.altatix.unittests.report

import java.nio.file.Path

/**
 * Turns a framework's report on disk into cases.
 */
interface ResultFileReader {

    /**
     * Returns the cases found in the file, read in the context of the given run.
     */
    fun read(file: Path, run: TestRun): List<TestCase>
}
