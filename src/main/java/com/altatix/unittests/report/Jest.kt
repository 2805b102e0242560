/*
 * Jest on the shared JavaScript path: the JSON report goes to `jest.json` in the run's folder with
 * case locations, and coverage is written as lcov under `{out}/coverage`.
 */
package com.altatix.unittests.report

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.coverage.CoverageLaunch
import java.nio.file.Path

/** Jest, with `--json` written to a file and each case's place. */
class Jest : JavaScriptTests("jest", "jest.json") {
    override val id = "jest"
    override val label = "Jest"

    override fun reporting(file: Path) = listOf("--json", "--outputFile=$file", "--testLocationInResults")

    override fun coverageLaunch(command: TestCommand) =
        CoverageLaunch(listOf("--coverage", "--coverageReporters=lcov", "--coverageDirectory={out}/coverage"), "{out}/coverage/lcov.info")
}
