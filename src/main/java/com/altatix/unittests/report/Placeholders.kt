package com.altatix.unittests.report
import com.altatix.runner.toolchain.TestCommand
import java.nio.file.Path
class Vitest : TestFramework { override val id = "vitest"; override val label = "Vitest"; override val always = false; override fun runs(command: TestCommand) = false; override fun read(run: TestRun): TestResults? = null }
class Jest : TestFramework { override val id = "jest"; override val label = "Jest"; override val always = false; override fun runs(command: TestCommand) = false; override fun read(run: TestRun): TestResults? = null }
class NodeTest : TestFramework { override val id = "node"; override val label = "node"; override val always = false; override fun runs(command: TestCommand) = false; override fun read(run: TestRun): TestResults? = null }
class Pytest : TestFramework { override val id = "pytest"; override val label = "pytest"; override val always = false; override fun runs(command: TestCommand) = false; override fun read(run: TestRun): TestResults? = null }
class DenoTest : TestFramework { override val id = "deno"; override val label = "deno"; override val always = false; override fun runs(command: TestCommand) = false; override fun read(run: TestRun): TestResults? = null }
class JvmTests : TestFramework { override val id = "jvm"; override val label = "jvm"; override val always = false; override fun runs(command: TestCommand) = false; override fun read(run: TestRun): TestResults? = null }
class JUnitFileReader : ResultFileReader { override fun read(file: Path, run: TestRun): List<TestCase> = emptyList() }
class JsonFileReader : ResultFileReader { override fun read(file: Path, run: TestRun): List<TestCase> = emptyList() }
