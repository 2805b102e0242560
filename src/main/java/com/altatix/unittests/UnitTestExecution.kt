/*
 * Runs a configured test command in a project directory and turns its console, report and coverage
 * files into a finished attempt. The profile's arguments are rewritten first: coverage flags are
 * dropped when pytest-cov is unavailable, `{out}` becomes the artifacts directory, selector
 * arguments are added for a single case, and cache-busting or trace options are added per
 * framework. The process output is written to console.log while throttled snapshots go to
 * `update`. After exit, cases come from a report file or the framework's console reader, are bound
 * to source declarations, and get rerun selections before the final status is derived. Messages
 * for the user collect in `notes` throughout.
 */
package com.altatix.unittests

import com.altatix.git.GitRepository
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import com.altatix.runner.toolchain.TestCommand
import com.altatix.testindexer.IndexedTests
import com.altatix.unittests.coverage.GoCoverageReader
import com.altatix.unittests.coverage.LcovReader
import com.altatix.unittests.coverage.PytestCoverage
import com.altatix.unittests.coverage.SourceBindings
import com.altatix.unittests.coverage.XmlCoverageReader
import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.JUnitFileReader
import com.altatix.unittests.report.JsonFileReader
import com.altatix.unittests.report.LiveCases
import com.altatix.unittests.report.TapFileReader
import com.altatix.unittests.report.TestFrameworks
import com.altatix.unittests.report.TestRun
import com.altatix.unittests.report.TrxFileReader
import com.altatix.unittests.suite.SuiteFiles
import com.altatix.unittests.suite.SuitePlace
import com.altatix.unittests.trace.TestTracing
import com.altatix.unittests.trace.TraceWords

import java.nio.file.Files
import java.nio.file.Path

import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs one test attempt as a child process and collects its results. */
class UnitTestExecution(
  private val processes: Processes,
  private val frameworks: TestFrameworks = TestFrameworks.default(),
  private val declared: (Path, String) -> IndexedTests? = { _, _ -> null },
  private val tracing: TestTracing = TestTracing.NONE,
) {
  /**
   * Runs [initial] and returns it finished. Streamed output reaches [update] at most once per
   * 200 ms; the revision is kept only if the tree is still clean at the same commit afterwards.
   */
  suspend fun run(
    root: Path,
    directory: Path,
    initial: UnitTestAttempt,
    files: List<String>,
    suite: String,
    case: String,
    armed: TraceWords? = null,
    update: (UnitTestAttempt) -> Unit,
  ): UnitTestAttempt = withContext(Dispatchers.IO) {
    // Every `{out}` placeholder below is replaced with this real, absolute path.
    val out = Files.createDirectories(directory.resolve("artifacts")).toRealPath()
    // toRealPath throws for a path that does not exist, which becomes null here and leads to the
    // refusal below.
    val cwd = runCatching { root.resolve(initial.profile.cwd).toRealPath() }.getOrNull()
    // Both sides are real paths, so a symlink pointing outside the project fails the startsWith
    // check.
    if (cwd == null || !cwd.startsWith(root.toRealPath()) || !Files.isDirectory(cwd)) throw UnitTestRefusal(400, "Choose a directory inside the open project.")
    // Without pytest-cov in the project, run the profile without its coverage flags and say so
    // in the notes.
    val coverageMissing = PytestCoverage.asked(initial.profile.args) && !PytestCoverage.available(cwd, root.toRealPath())
    // Clearing `coverage` as well means no coverage file is expected or imported later.
    val profile =
      if (coverageMissing) initial.profile.copy(args = initial.profile.args.filterNot { PytestCoverage.isFlag(it) }, coverage = "")
      else initial.profile
    val args = profile.args.map { it.replace("{out}", out.toString()) }
    // Selector arguments are added only when a case is named, with `{suite}` and `{case}` filled
    // in from the parameters.
    val words = args + if (case.isEmpty()) emptyList() else profile.selectorArgs.map { it.replace("{suite}", suite).replace("{case}", case) }
    val command = TestCommand(profile.toolchain, profile.cwd, words)
    // A framework is used only when the profile names no report file. With a report, there is no
    // prepare step, rerun flag, trace launch or console parsing.
    val framework = frameworks.of(command).takeIf { profile.report.isBlank() }
    val prepared = framework?.prepare(command, out) ?: command
    val run =
      when {
        // Single-file runs bypass Gradle's up-to-date checks and Go's test cache.
        framework?.id == "jvm" && command.toolchain == "gradle" && profile.sourceFile != null && "--rerun" !in words && "--rerun-tasks" !in words -> {
          // The Gradle version is read from the wrapper's distribution URL. A missing wrapper
          // gives 0.0, which selects `--rerun-tasks`.
          val wrapper = cwd.resolve("gradle/wrapper/gradle-wrapper.properties")
          val version =
            if (Files.isRegularFile(wrapper)) gradleVersion.find(Files.readString(wrapper))
            else null
          val major = version?.groupValues?.get(1)?.toIntOrNull() ?: 0
          val minor = version?.groupValues?.get(2)?.toIntOrNull() ?: 0
          // For example, 7.6 or 8.0 gives `--rerun`, and 7.5 gives `--rerun-tasks`.
          val flag = if (major > 7 || (major == 7 && minor >= 6)) "--rerun" else "--rerun-tasks"
          prepared.copy(args = prepared.args + flag)
        }
        framework?.id == "go" && profile.sourceFile != null -> {
          // Inserts `-count=1` straight after `go test` unless some argument already starts with
          // `-count`. For example, `go test ./...` becomes `go test -count=1 ./...`.
          if (prepared.args.take(2) == listOf("go", "test") && prepared.args.none { it.startsWith("-count") }) prepared.copy(args = prepared.args.take(2) + "-count=1" + prepared.args.drop(2))
          else prepared
        }
        else -> prepared
      }
    val notes = mutableListOf<String>()
    if (coverageMissing) notes.add("Coverage needs pytest-cov in this project's environment (with uv: uv add --dev pytest-cov). The tests ran without it.")
    // An armed recording that this framework cannot capture is finished at once; the tests run
    // without it.
    val traced = armed?.let { framework?.traceLaunch(run, it) }
    // The armed recording is finished here so it is not left open when no traced launch exists.
    if (traced == null && armed != null) {
      tracing.finish(armed.recording)
      val label = framework?.label ?: "this test command"
      notes.add("Run with trace is not available for $label here: the tests ran without it.")
    }
    // Trace support files are written before the process starts.
    traced?.files?.forEach { (name, body) -> Files.writeString(Files.createDirectories(out).resolve(name), body.replace("{out}", out.toString())) }
    // The traced arguments replace the run's arguments entirely, with `{out}` filled in.
    val launch = traced?.let { run.copy(args = it.args.map { arg -> arg.replace("{out}", out.toString()) }) } ?: run
    // The attempt carries the recording only when the trace launch was actually used.
    val trace = armed?.recording.takeIf { traced != null }
    // The running attempt is published before the process starts.
    var attempt = initial.copy(profile = profile, command = launch.line, recording = trace)
    // Listeners see the chosen profile and the exact command line before any output arrives.
    update(attempt)
    val log = directory.resolve("console.log")
    // Keeps only the last 40 lines, each cut to its last 4096 characters.
    val tail = ArrayDeque<String>()
    val live = LiveCases()
    var liveChanged = false
    // Starting the clock now means the first streamed publish comes only after 200 ms of output.
    var publishAt = System.nanoTime()
    // Built before the process runs. It is asked later, through `fresh`, for the report and
    // coverage files, and a null answer skips that import.
    val fresh = RunArtifacts(listOf(profile.report, profile.coverage), root.toRealPath(), cwd, out)
    // Coverage support files are written before the process starts.
    if (profile.coverage.isNotBlank()) frameworks.of(command)?.coverageLaunch(command)?.files?.forEach { (name, body) ->
      Files.writeString(Files.createDirectories(out).resolve(name), body.replace("{out}", out.toString()))
    }
    // Sampled before the run and compared with a second sample at the end.
    val cleanBefore = cleanRevision(root)
    val started = System.currentTimeMillis()
    val exit =
      Files.newBufferedWriter(log).use { output ->
        val env = traced?.env.orEmpty()
        // The process gets a 30-minute limit, an open stdin and any environment added by the trace
        // launch.
        processes.stream(ProcessSpec(launch.args, cwd, env = env, stdin = true), 30.minutes, output = { line ->
          output.append(line.text).append('\n')
          if (tail.size == 40) tail.removeFirst()
          tail.addLast(line.text.takeLast(4096))
          if (live.feed(line.text)) liveChanged = true
          if (System.nanoTime() - publishAt > 200_000_000L) {
            // Flushing keeps console.log on disk at least as current as the published tail.
            output.flush()
            // The case list is rebuilt only if the live parser reported a change since the last
            // publish.
            attempt = attempt.copy(cases = if (liveChanged) live.cases.toList() else attempt.cases, tail = tail.toList())
            liveChanged = false
            update(attempt)
            publishAt = System.nanoTime()
          }
        })
      }
    // The process has exited; finish the recording it ran with.
    attempt.recording?.let { tracing.finish(it) }
    // Consoles over 64 MiB are kept in the log but not parsed.
    val console = if (framework != null && Files.size(log) <= 64L * 1024 * 1024) Files.readString(log) else ""
    // Without a framework, the console is never parsed, so no size note is added.
    if (framework != null && Files.size(log) > 64L * 1024 * 1024) notes.add("Console exceeded the 64 MiB parser limit. The complete log is available.")
    val paths = SourceBindings(root.toRealPath(), cwd, files)
    val context = TestRun(run, root, out, started, console)
    val cases =
      profile.report.takeIf { it.isNotBlank() }?.let { path ->
        fresh.fresh(path, notes)?.let { artifact ->
          val reader =
            when (artifact.fileName.toString().substringAfterLast('.').lowercase()) {
              "json" -> JsonFileReader()
              "trx" -> TrxFileReader()
              "tap" -> TapFileReader()
              else -> JUnitFileReader()
            }
          // A reader failure adds a note and yields null. The elvis then falls back to the
          // framework's console reader, which is also null when a report path is set, because the
          // framework is null then.
          runCatching { reader.read(artifact, context) }.onFailure { notes.add("Result import failed: ${it.message}") }.getOrNull()
        }
      } ?: framework?.read(context)?.cases
    // Declaration lookup goes through the `declared` callback with the project root.
    val declarations = TestDeclarations(root.toRealPath()) { declared(root, it) }
    val suiteFiles = SuiteFiles.of(framework?.id)
    val place = SuitePlace(root.toRealPath(), cwd, files, paths)
    // Caches suite candidates by suite name, so each name is resolved once per run.
    val resolvedSuites = mutableMapOf<String, List<String>>()
    // Reported file paths are mapped into the project before any declaration lookup.
    val resolved = cases?.map { case ->
      val tc = case.copy(file = case.file?.let { paths.path(it) ?: it }, rerunArgs = null, source = null)
      // For example, the selector `pkg.FooTest#bar` gives the suite name `pkg.FooTest`.
      val suiteName = tc.selector?.substringBefore('#') ?: tc.suite
      val suiteCandidates = suiteFiles?.let { resolvedSuites.getOrPut(suiteName) { it.candidates(suiteName, place) } }.orEmpty()
      // Because of `distinct`, two candidates that locate the same declaration count as one.
      val suitePointers = suiteCandidates.mapNotNull { declarations.locate(tc, it, started) }.distinct()
      // A single declaration found through the suite wins; otherwise the profile's source file and
      // the reported file are tried in turn.
      val resolvedDeclaration = suitePointers.singleOrNull()
        ?: listOfNotNull(profile.sourceFile, tc.file).distinct().firstNotNullOfOrNull { declarations.locate(tc, it, started) }
      tc.copy(source = resolvedDeclaration)
    }
    val failures = resolved.orEmpty().filter { it.status == CaseStatus.FAILED }
    // Only failed cases get a selection; every other case finds no entry in this map.
    val selectors = failures.associateWith { framework?.select(command, it, root) }
    // Only a case whose file, suite and name are unique in the run keeps a rerun selection.
    val occurrences = resolved.orEmpty().groupingBy { listOf(it.file, it.suite, it.name) }.eachCount()
    // For example, if two cases share file, suite and name, both get null rerunArgs even when both
    // failed.
    val unambiguous = resolved?.map { case ->
      val repeated = occurrences[listOf(case.file, case.suite, case.name)]?.let { it > 1 } ?: false
      case.copy(rerunArgs = selectors[case]?.takeIf { !repeated })
    }
    // The reader is chosen by extension: `xml`, `coverprofile`, and otherwise LCOV. Any failure
    // adds a note and gives an empty list.
    val coverage = fresh.fresh(profile.coverage, notes)?.let { artifact ->
      runCatching {
        val reader =
          when (artifact.fileName.toString().substringAfterLast('.').lowercase()) {
            "xml" -> XmlCoverageReader()
            "coverprofile" -> GoCoverageReader()
            else -> LcovReader()
          }
        // Each coverage entry is mapped into project paths, together with the start time.
        reader.read(artifact).map { paths.coverage(it, started) }
      }.onFailure { notes.add("Coverage import failed: ${it.message}") }.getOrDefault(emptyList())
    } ?: emptyList()
    // Checks run in order. A nonzero exit wins, then any failed case. Null cases means nothing was
    // parsed. An empty list, or one with no passes, gives "no tests passed".
    val final =
      when {
        exit != 0 -> "failed"
        unambiguous.orEmpty().any { it.status == CaseStatus.FAILED } -> "failed"
        unambiguous == null -> "command passed"
        unambiguous.none { it.status == CaseStatus.PASSED } -> "no tests passed"
        else -> "passed"
      }
    // The revision survives only if the tree was clean before and after the run at the same HEAD.
    attempt.copy(
      status = final,
      ended = System.currentTimeMillis(),
      exitCode = exit,
      cases = unambiguous,
      coverage = coverage,
      note = notes.joinToString("\n"),
      tail = tail.toList(),
      revision = cleanBefore?.takeIf { cleanRevision(root) == it },
      selected = listOf(suite, case),
    )
  }

  // Returns the HEAD sha only when a repository is found and it is not dirty; otherwise it returns
  // null.
  private fun cleanRevision(root: Path) = GitRepository.find(root)?.use { git -> git.head()?.sha?.takeUnless { git.dirty() } }

  // For example, `gradle-8.2.1-bin.zip` captures 8 as the major version and 2 as the minor
  // version.
  private companion object { val gradleVersion = Regex("""gradle-(\d+)\.(\d+)[^/]*-(?:all|bin)\.zip""") }
}
