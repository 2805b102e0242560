package com.altatix.unittests.suite

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension

/** Rust (cargo test): the `::`-qualified test path maps to candidate files. */
internal object CargoSuiteFiles : SuiteFiles {
    override fun candidates(suite: String, place: SuitePlace): List<String> {
        // Empty segments are dropped, so "a::::b" and a leading or trailing "::" give the same
        // modules as "a::b".
        val modules = suite.split("::").filter { it.isNotEmpty() }
        // Longest module path first: for "a::b::tests" this tries src/a/b/tests.rs,
        // src/a/b/tests/mod.rs, then src/a/b.rs and so on, ending with the crate roots.
        val inside =
            modules.indices
                .reversed()
                .flatMap { end ->
                    val base = modules.take(end + 1).joinToString("/")
                    listOf("src/$base.rs", "src/$base/mod.rs")
                } + listOf("src/lib.rs", "src/main.rs")

        return crates(place)
            .flatMap { crate ->
                // Integration test files only count for a suite without a module path.
                val integration = if (modules.isEmpty()) integrationTests(crate) else emptyList()
                // Order is kept through distinct(), so the deepest existing file per crate comes
                // first.
                inside.map { crate.resolve(it) } + integration
            }
            .mapNotNull { place.existing(it) }
            .distinct()
    }

    /** The crate dirs to try: the working dir if it is a crate, plus the crates in `files` at or below it. */
    private fun crates(place: SuitePlace): List<Path> {
        // Empty when cwd equals root, which lets every Cargo.toml in files through the filter
        // below.
        val cwdRel = place.root.relativize(place.cwd).toString()
        val fromFiles =
            place.files
                .filter { it == "Cargo.toml" || it.endsWith("/Cargo.toml") }
                .map { it.removeSuffix("Cargo.toml").removeSuffix("/") }
                .filter { cwdRel.isEmpty() || it == cwdRel || it.startsWith("$cwdRel/") }
                .map { place.root.resolve(it) }
        // The working dir goes first when it is itself a crate; distinct() drops it if files lists
        // it again.
        return listOfNotNull(
            place.cwd.takeIf { Files.isRegularFile(it.resolve("Cargo.toml")) },
        ).plus(fromFiles).distinct()
    }

    private fun integrationTests(crate: Path): List<Path> {
        val dir = crate.resolve("tests")
        // A crate without a tests directory yields no integration files rather than failing.
        if (!Files.isDirectory(dir)) return emptyList()
        // use() closes the directory stream, which Files.list leaves open otherwise.
        return Files
            .list(dir)
            .use { stream ->
                stream
                    .filter { Files.isRegularFile(it) && it.extension == "rs" }
                    .sorted()
                    .toList()
            }
    }
}
