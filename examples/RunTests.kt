// The README's example: lists a folder's run profiles, runs one and prints its cases.

import com.altatix.notification.Notifier
import com.altatix.process.Processes
import com.altatix.unittests.LocalUnitTestWorkspace
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

// Folders a lister passes over: hidden ones and build outputs.
private val SKIPPED = setOf("node_modules", "target", "build", "dist", "__pycache__")

/**
 * Runs under runBlocking so the workspace's flow can be awaited. The first argument, the project
 * folder, is required, and the optional second one picks a profile by name.
 */
fun main(args: Array<String>) = runBlocking {
    // toRealPath follows links and throws if the folder does not exist. The archive key below is
    // taken from this resolved path, so the same folder always maps to the same archive.
    val root = Path.of(args.firstOrNull() ?: error("Usage: RunTests <project folder> [profile name]")).toRealPath()
    // Lists regular files as "/"-joined paths from dir. Only the folders above a file are checked,
    // since dropLast(1) removes the file name. So "node_modules/x/a.js" and ".git/config" are
    // dropped, but a root ".env" is kept.
    val files = { dir: Path ->
        Files.walk(dir).use { paths ->
            paths.filter { Files.isRegularFile(it) }
                .map { dir.relativize(it).joinToString("/") }
                .filter { path -> path.split('/').dropLast(1).none { it.startsWith(".") || it in SKIPPED } }
                .toList()
        }
    }
    // The archive stands outside the project, so the runs never show up among its files.
    val archive = Path.of(System.getProperty("java.io.tmpdir"), "unit-test-archive", root.toString().hashCode().toUInt().toString(16))
    // Prints every announcement, labelled with the work's title.
    val notifier = Notifier { work, news -> println("[${work.title}] $news") }
    // use closes the workspace when the block ends, whether or not a step threw.
    LocalUnitTestWorkspace(files, { archive }, Processes(), notifier).use { workspace ->
        val profiles = workspace.profiles(root)
        // Prints every profile before one is chosen, so the user sees the names the second
        // argument can take.
        profiles.forEach { println("profile: ${it.name} — ${it.preview} (in ${it.cwd})") }
        // With a name, only an exact match is accepted and a miss is an error. Without one, the
        // first profile is used, and an error is raised only when there are none.
        val chosen = args.getOrNull(1)?.let { name -> profiles.firstOrNull { it.name == name } ?: error("No profile named $name") }
            ?: profiles.firstOrNull() ?: error("No run profile found in $root")
        val started = workspace.start(root, chosen, "", "")
        // first keeps collecting until the started run's update has an end time. So this line
        // waits for the run to finish, not for its first update.
        val done = workspace.watch(root).first { it.id == started.id && it.ended != null }
        println("run ${done.id}: ${done.status} (exit ${done.exitCode}) — ${done.command}")
        // The note is printed only when it is non-empty.
        if (done.note.isNotEmpty()) println("note: ${done.note}")
        // cases may be null, which is printed as no cases.
        done.cases.orEmpty().forEach { case ->
            val source = case.source?.let { " @ ${it.file}:${it.first}" } ?: case.file?.let { " @ $it:${case.line ?: ""}" }.orEmpty()
            // Prefers the case's source span, then its file with the line left blank when unknown.
            // Only the first line of a message is printed.
            println("  ${case.status} ${case.suite} › ${case.name}$source${case.message?.let { " — ${it.lines().first()}" }.orEmpty()}")
        }
        // Counts lines with at least one hit over all lines with an entry. For example, hits {1:3,
        // 2:0, 5:1} prints 2/3.
        done.coverage.forEach { file -> println("  coverage ${file.path}: ${file.hits.count { it.value > 0 }}/${file.hits.size} lines") }
    }
}
