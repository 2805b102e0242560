package com.altatix.unittests

import com.altatix.notification.Notifier
import com.altatix.process.Processes
import com.altatix.unittests.trace.TestTracing
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/** The workspace as the README's example creates it, archiving under [archive]; news goes to [news]. */
fun workspace(archive: Path, news: MutableList<String> = mutableListOf(), tracing: TestTracing = TestTracing.NONE) = LocalUnitTestWorkspace(
    { root ->
        Files.walk(root).use { paths ->
            paths.filter { Files.isRegularFile(it) }.map { root.relativize(it).joinToString("/") }
                .filter { path -> path.split('/').dropLast(1).none { it.startsWith(".") || it == "target" } }
                .toList()
        }
    },
    { archive },
    Processes(),
    Notifier { work, said -> synchronized(news) { news += "${work.id}: $said" } },
    tracing = tracing,
)

/** Waits for the run [id] to end; its job finishes just after publishing the end, so a moment more. */
suspend fun LocalUnitTestWorkspace.ended(root: Path, id: String) =
    withTimeout(120_000) { watch(root).first { it.id == id && it.ended != null } }.also { delay(200) }

/** Writes [text] at [path] under [root], making its folders. */
fun write(root: Path, path: String, text: String): Path =
    Files.writeString(Files.createDirectories(root.resolve(path).parent).resolve(path.substringAfterLast('/')), text.trimIndent() + "\n")
