package com.altatix.unittests.report

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.coverage.CoverageLaunch
import java.nio.file.Path

/** Vitest, whose `json` reporter writes the report beside its default console. */
class Vitest : JavaScriptTests("vitest", "vitest.json") {
    override val id = "vitest"
    override val label = "Vitest"

    /**
     * The default reporter keeps the console output beside the json. `--includeTaskLocation` adds
     * each task's place to the json.
     */
    override fun reporting(file: Path) = listOf("--reporter=default", "--reporter=json", "--outputFile.json=$file", "--includeTaskLocation")

    override fun prepare(command: TestCommand, out: Path): TestCommand {
        // Without `run`, vitest would stay and watch the files.
        val once = if (command.args.any { it == "run" || it == "--run" }) command else command.copy(args = command.args + "--run")
        return super.prepare(once, out)
    }

    /**
     * The report path must sit inside the reports folder named in the arguments.
     */
    override fun coverageLaunch(command: TestCommand) =
        CoverageLaunch(listOf("--coverage", "--coverage.reporter=lcov", "--coverage.reportsDirectory={out}/coverage"), "{out}/coverage/lcov.info")
}
