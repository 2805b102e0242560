/*
 * Runs and records unit tests for local project folders, keyed by the root path. It finds and
 * saves test profiles, resolves the plans for one file, and serves stored history, console logs,
 * changed coverage and health findings. Each root has one Session: its state flow carries the
 * latest attempt to watchers, and its job lets start refuse a second run. A mutex makes save,
 * start and stop take turns. Blocking file work runs on the IO dispatcher through
 * runInterruptible, so cancelling the caller interrupts it.
 */
package com.altatix.unittests

import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.process.Processes
import com.altatix.projectmodel.ProjectFiles
import com.altatix.runner.toolchain.TestCommand
import com.altatix.staticanalysis.TestFiles
import com.altatix.testindexer.IndexedTests
import com.altatix.unittests.coverage.ChangedCoverage
import com.altatix.unittests.coverage.SourceBindings
import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestFrameworks
import com.altatix.unittests.trace.TestTracing
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalUnitTestWorkspace(
    private val files: (Path) -> List<String>,
    private val directory: (Path) -> Path,
    processes: Processes,
    private val notifier: Notifier,
    private val declared: (Path, String) -> IndexedTests? = { _, _ -> null },
    private val tracing: TestTracing = TestTracing.NONE,
) : UnitTestWorkspace, AutoCloseable {
    // A SupervisorJob keeps one failing run from cancelling the scope or other runs; only close
    // cancels them all.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutex = Mutex()
    // Sessions are keyed by the root Path exactly as callers pass it, so watch, start and stop
    // must use the same value.
    private val sessions = ConcurrentHashMap<Path, Session>()
    private val execution = UnitTestExecution(processes, declared = declared, tracing = tracing)
    private val frameworks = TestFrameworks.default()
    private val discovery = ProjectProfiles()

    // current stays null until the first start for the root; job holds only the most recent run.
    private class Session {
        val current = MutableStateFlow<UnitTestAttempt?>(null)
        var job: Job? = null
    }

    // Archived profiles come before detected ones, so distinctBy keeps the saved profile when both
    // share a name.
    override suspend fun profiles(root: Path): List<UnitTestProfile> = runInterruptible(Dispatchers.IO) {
        val detected = discovery.discover(ProjectFiles(root, files(root)))
        (UnitTestArchive(directory(root)).profiles() + detected).distinctBy { it.name }
    }

    override suspend fun filePlans(root: Path, file: String): FileTestActions = runInterruptible(Dispatchers.IO) {
        val real = root.toRealPath()
        val path = runCatching { real.resolve(file).toRealPath() }.getOrNull()
        // The file must resolve inside the root to a regular file, and its relative form must
        // equal the request exactly. For example, "src/../src/A.kt" resolves to "src/A.kt", which
        // does not match, so the result is an empty plan instead of an error.
        if (path == null || !path.startsWith(real) || !Files.isRegularFile(path) ||
            file != real.relativize(path).joinToString("/")) return@runInterruptible FileTestActions(false, emptyList())
        val declarations = TestDeclarations(real) { declared(root, it) }
        val plans = FileTestResolver().resolve(
            ProjectFiles(real, listOf(file)),
            file,
            UnitTestArchive(directory(root)).profiles(),
            declarations.declares(file),
        )
        // Each plan is narrowed to this file. The list of tests comes only from the first plan's
        // profile, and with no plans the result is returned unchanged.
        val scoped = plans.copy(plans = plans.plans.map { declarations.fileScope(file, it) })
        scoped.plans.firstOrNull()?.profile?.let { scoped.copy(tests = declarations.launches(file, it)) } ?: scoped
    }

    // Validation and the write both happen under the mutex, so a save cannot interleave with a
    // start.
    override suspend fun save(root: Path, profile: UnitTestProfile) = mutex.withLock {
        validate(root, profile)
        runInterruptible(Dispatchers.IO) { UnitTestArchive(directory(root)).save(profile) }
    }

    override suspend fun history(root: Path) = runInterruptible(Dispatchers.IO) {
        UnitTestArchive(directory(root)).history()
    }

    // The null that stands before the first run is left out.
    override fun watch(root: Path) = sessions.computeIfAbsent(root) { Session() }.current.filterNotNull()

    // The id is used as given to load the archived attempt whose coverage is compared between base
    // and head.
    override suspend fun changed(root: Path, id: String, base: String, head: String) =
        runInterruptible(Dispatchers.IO) {
            ChangedCoverage.read(
                root, base, head,
                UnitTestArchive(directory(root)).attempt(id).coverage,
            )
        }

    override suspend fun log(root: Path, id: String): String = runInterruptible(Dispatchers.IO) {
        // Parsing and printing the id must give back the same string. Only canonical lowercase
        // UUIDs pass, so an uppercase or malformed id is refused before it becomes a folder name.
        if (runCatching { UUID.fromString(id).toString() }.getOrNull() != id)
            throw UnitTestRefusal(400, "Choose a valid run.")
        val file = UnitTestArchive(directory(root)).folder(id).resolve("console.log")
        if (!Files.isRegularFile(file)) throw UnitTestRefusal(404, "This run has no console log.")
        // Logs over 8,000,000 bytes are not read into memory; the refusal gives their path on disk
        // instead.
        if (Files.size(file) > 8_000_000)
            throw UnitTestRefusal(413, "Open the full console on disk at $file")
        Files.readString(file)
    }

    override suspend fun health(root: Path): List<TestHealthFinding> {
        val work = notifier.begin(Work("test-health", "Test health scan", root.toString()))
        // Every outcome reaches the notifier. Success reports the finding count, cancellation is
        // reported as cancelled, and other errors as failed; both errors are rethrown.
        return try {
            runInterruptible(Dispatchers.IO) {
                val path = root.toRealPath()
                TestHealthScan().scan(
                    path,
                    files(root).filter(TestFiles::isTest),
                ) + OutcomeChanges.find(UnitTestArchive(directory(root)).history())
            }.also {
                work.done("${it.size} candidates for review")
            }
        } catch (failure: CancellationException) {
            work.cancelled()
            throw failure
        } catch (failure: Exception) {
            work.failed(failure.message ?: "Could not inspect the tests.")
            throw failure
        }
    }

    // Keeps a saved target pointing at the right test after its source file has changed.
    internal fun current(root: Path, profile: UnitTestProfile, target: TestSource): UnitTestProfile {
        val real = root.toRealPath()
        val path = runCatching { real.resolve(target.file).toRealPath() }.getOrNull()
        // Missing, escaped or oversized sources (over 2,000,000 bytes) are refused with 409.
        if (path == null || !path.startsWith(real) || !Files.isRegularFile(path) ||
            Files.size(path) > 2_000_000
        ) throw UnitTestRefusal(409, "${target.file} is no longer in the folder.")
        // An unchanged digest means the stored range is still valid.
        if (SourceBindings.digest(Files.readAllBytes(path)) == target.version) return profile
        val launches = TestDeclarations(real) { declared(root, it) }.launches(target.file, profile)
        // The match is tried in order: identical args, then the only launch with the same name,
        // then launches of the same class or non-class kind whose range overlaps the target,
        // taking the shortest. For a target of 10..20, the spans 5..30 and 12..18 both overlap,
        // and 12..18 wins with width 6.
        val match = launches.firstOrNull { it.args == profile.args }
            ?: launches.singleOrNull { it.name == profile.name }
            ?: launches.filter {
                (it.scope == "class") == (profile.runScope == "class") &&
                    it.source.first <= target.last && it.source.last >= target.first
            }.minByOrNull { it.source.last - it.source.first }
        return match?.let {
            // A match on args or name keeps the profile's identity and moves only the range. Any
            // other match adopts the launch's name and args, and no match clears the target.
            if (it.args == profile.args || it.name == profile.name) profile.copy(target = it.source)
            else profile.copy(name = it.name, args = it.args, target = it.source)
        } ?: profile.copy(target = null)
    }

    override suspend fun start(
        root: Path, profile: UnitTestProfile, suite: String, case: String,
    ): UnitTestAttempt = mutex.withLock {
        validate(root, profile)
        val resolved = profile.target?.let { target ->
            runInterruptible(Dispatchers.IO) { current(root, profile, target) }
        } ?: profile
        val parameterized = resolved.selectorArgs.any { "{case}" in it }
        // A single case can be chosen only if some selector argument has a {case} placeholder.
        if (case.isNotEmpty() && !parameterized)
            throw UnitTestRefusal(400, "This profile only runs its configured scope.")
        val session = sessions.computeIfAbsent(root) { Session() }
        // A null or completed job allows a new run.
        if (session.job?.isCompleted == false)
            throw UnitTestRefusal(409, "A test run is already in progress.")
        val id = UUID.randomUUID().toString()
        // Tracing is armed before the attempt exists so its recording can be part of the initial
        // state.
        val armed = if (resolved.trace) tracing.arm(root, id) else null
        val initial = UnitTestAttempt(
            id, root.toString(), resolved, System.currentTimeMillis(), resolved.preview,
            recording = armed?.recording,
        )
        val archive = UnitTestArchive(directory(root))
        // The initial attempt is published before launch, so watchers and the catch blocks below
        // always find a value.
        session.current.value = initial
        val work = notifier.begin(Work("unit-tests", "Unit tests", root.toString()))
        // UNDISPATCHED starts the run on this thread; it yields before doing any work.
        session.job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            val executed = try {
                // This yield hands control back so launch returns and session.job is set while the
                // mutex is still held; the next start then sees the run as in progress.
                yield()
                val indexed = runInterruptible(Dispatchers.IO) { files(root) }
                execution.run(
                    root,
                    archive.folder(initial.id),
                    initial,
                    indexed,
                    suite,
                    case,
                    armed,
                ) { attempt -> session.current.value = attempt }
            } catch (_: CancellationException) {
                // A cancelled or failed run is built from the last attempt published by execution,
                // so its progress is kept.
                session.current.value!!.copy(status = "canceled", ended = System.currentTimeMillis())
            } catch (failure: Exception) {
                session.current.value!!.copy(
                    status = "failed", ended = System.currentTimeMillis(),
                    note = failure.message ?: "The command failed.",
                )
            }
            // NonCancellable lets archiving, the final update and the notification finish even
            // after stop or close cancels the job.
            withContext(NonCancellable + Dispatchers.IO) {
                val outcome = try {
                    archive.finish(executed)
                    executed
                } catch (failure: Exception) {
                    // A save failure is added to any existing note instead of replacing the
                    // result; null or empty parts are dropped.
                    executed.copy(note = listOf(executed.note, "History could not be saved: ${failure.message}")
                        .filterNot { it.isNullOrEmpty() }.joinToString("\n"))
                }
                session.current.value = outcome
                when (outcome.status) {
                    "canceled" -> work.cancelled()
                    "failed" -> work.failed(outcome.note.ifEmpty { outcome.command })
                    else -> work.done(outcome.status)
                }
            }
        }
        // Returns at once; the run goes on in the background and reports through watch.
        initial
    }

    override suspend fun rerunFailed(root: Path, id: String): UnitTestAttempt {
        // A live attempt with the same id is used if present; if it has not ended, the rerun is
        // refused.
        val live = sessions[root]?.current?.value?.takeIf { it.id == id }
        if (live != null && live.ended == null) throw UnitTestRefusal(409, "A test run is already in progress.")
        val attempt = live ?: runInterruptible(Dispatchers.IO) {
            UnitTestArchive(directory(root)).attempt(id)
        }
        val failed = attempt.cases.orEmpty().filter { it.status == CaseStatus.FAILED }
        if (failed.isEmpty()) throw UnitTestRefusal(409, "This run has no failed tests.")
        val profile = attempt.profile
        val command = TestCommand(profile.toolchain, profile.cwd, profile.args)
        // The framework builds args that select only the failed cases; a null result means the
        // runner cannot do this.
        val selected = runInterruptible(Dispatchers.IO) {
            frameworks.of(command)?.selectAll(command, failed, root.toRealPath())
        } ?: throw UnitTestRefusal(
            409,
            "This test runner cannot run only the failed tests. Rerun the whole run instead.",
        )
        // Selector args are cleared so no case can be given, and the target is dropped so start
        // does not re-anchor the args.
        return start(root, profile.copy(
            args = selected, selectorArgs = emptyList(), target = null, runScope = "failed",
        ), "", "")
    }

    override suspend fun stop(root: Path, id: String) = mutex.withLock {
        val session = sessions[root] ?: return@withLock
        // A stale id has no effect; cancelling sends the run through the canceled branch above.
        if (session.current.value?.id == id) session.job?.cancel()
    }

    private suspend fun validate(root: Path, profile: UnitTestProfile) =
        runInterruptible(Dispatchers.IO) {
            // The first argument is the command itself, so an empty argument list is refused.
            val name = profile.name
            val primary = profile.args.firstOrNull()
            if (name.isBlank() || primary.isNullOrBlank()) {
                throw UnitTestRefusal(400, "Name the framework and supply a test command.")
            }
            // The working directory is resolved against the root and must be an existing directory
            // inside its real path.
            val cwd = runCatching { root.resolve(profile.cwd).toRealPath() }.getOrNull()
            if (cwd == null || !cwd.startsWith(root.toRealPath()) || !Files.isDirectory(cwd)) {
                throw UnitTestRefusal(400, "Choose a working directory inside the open folder.")
            }
        }

    // Cancels every running job on the scope; each one still archives its canceled attempt under
    // NonCancellable.
    override fun close() = scope.cancel()
}
