package com.altatix.unittests.suite

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Go (`go test`): a suite name is taken as a package import path under the declared
 * Go module, and maps back to that package's `*_test.go` files.
 */
internal object GoSuiteFiles : SuiteFiles {
    override fun candidates(suite: String, place: SuitePlace): List<String> {
        // Without a declared module no suite can be mapped, so the result is empty.
        val module = place.bindings.goModule ?: return emptyList()
        val dir =
            when {
                suite == module -> place.cwd
                // The part after "module/" is taken as a path below the working dir.
                suite.startsWith("$module/") -> place.cwd.resolve(suite.removePrefix("$module/"))
                else -> return emptyList()
            }
        // A package path that is not a directory yields nothing rather than failing in Files.list.
        if (!Files.isDirectory(dir)) return emptyList()

        return Files
            .list(dir)
            .use { stream ->
                stream
                    .filter { Files.isRegularFile(it) && it.name.endsWith("_test.go") }
                    .sorted()
                    .toList()
            }.mapNotNull { place.existing(it) }
    }
}
