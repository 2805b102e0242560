package com.altatix.unittests

import com.altatix.runner.toolchain.TestCommand
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.ParseLimit
import com.altatix.sourceparser.SourceParser
import com.altatix.testindexer.DeclaredTest
import com.altatix.testindexer.IndexedTests
import com.altatix.testindexer.TestKind
import com.altatix.testindexer.TestShapes
import com.altatix.unittests.coverage.SourceBindings
import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestCase
import com.altatix.unittests.report.TestFrameworks
import java.nio.file.Files
import java.nio.file.Path

/**
 * Finds the suites and test cases a source file declares, by reading and parsing the file itself.
 */
internal class TestDeclarations(
    folder: Path,
    /**
     * The file's indexed declarations, if any. They are used only when the indexed hash is a prefix of the
     * hash of the bytes read now; otherwise the file is parsed here instead.
     */
    private val indexed: (String) -> IndexedTests? = { null },
) {
    private val root = folder.toRealPath()

    private val cache = mutableMapOf<String, List<Declaration>>()

    /** The content hash and line count of each file as it was read. */
    private val versions = mutableMapOf<String, Pair<String, Int>>()

    /** One test case or suite, the suite name it is reported under, and where it is declared. */
    private data class Declaration(val test: DeclaredTest, val suite: String, val source: TestSource) {
        val name get() = test.name

        // The innermost owner, or empty.
        val owner get() = test.owners.lastOrNull().orEmpty()
    }

    // Results are cached per file, including an empty list for files that were skipped, so each
    // file is read and parsed at most once.
    private fun declarations(file: String): List<Declaration> = cache.getOrPut(file) {
        // A path that cannot be resolved, such as a missing file, yields no declarations instead
        // of throwing.
        val path = runCatching { root.resolve(file).toRealPath() }.getOrNull()
            ?: return@getOrPut emptyList()
        // Confined to the root, and size-checked before the whole file is read.
        if (!path.startsWith(root) || !Files.isRegularFile(path) || Files.size(path) > 2_000_000L)
            return@getOrPut emptyList()
        val language = Language.forFile(file) { "" } ?: return@getOrPut emptyList()
        if (!TestShapes.reads(language)) return@getOrPut emptyList()

        val bytes = Files.readAllBytes(path)
        val hash = SourceBindings.digest(bytes)
        // The line count is newlines plus one, so a 3-line file without a final newline counts 3
        // and one with it counts 4.
        versions[file] = hash to (1 + bytes.count { it == '\n'.code.toByte() })
        // The index is a cache -- use it only when the file is what was parsed.
        val known = indexed(file)?.takeIf { it.hash.isNotEmpty() && hash.startsWith(it.hash) }
        val (pkg, declared) = known?.let { it.pkg to it.tests } ?: parse(file, language, bytes)
        // Rust suites are named by module path.
        val module = if (language == Language.RUST) rustModule(file) else null

        declared.map {
            val name = it.name
            // A suite's own name ends its path, so a suite and the cases inside it resolve to the
            // same suite name.
            val path = it.owners + listOfNotNull(name.takeIf { _ -> it.kind == TestKind.SUITE })
            // A Rust module path wins over the package, e.g. module [a, b] and owners [tests] give
            // "a::b::tests"; otherwise a package "p" and owners [Outer, Inner] give
            // "p.Outer$Inner", and a blank package or empty path is dropped rather than leaving a
            // stray dot.
            val suite = module?.let { (it + path).joinToString("::") }
                ?: listOfNotNull(pkg?.takeIf(String::isNotBlank), path.joinToString("$").takeIf(String::isNotEmpty)).joinToString(".")
            Declaration(it, suite, TestSource(file, hash, it.first, it.last))
        }
    }

    private fun parse(file: String, language: Language, bytes: ByteArray): Pair<String?, List<DeclaredTest>> {
        var tests = emptyList<DeclaredTest>()
        val parsed = ParseLimit.run {
            SourceParser.parse(file, language, String(bytes)) { grammar, tree ->
                // Another grammar's subtree may parse too; only the file's own grammar has declarations.
                if (grammar == language) tests = TestShapes.of(language, tree)
            }
        }
        return parsed.pkg to tests
    }

    /**
     * The module path of a Rust source file under its crate's `src`, or empty.
     */
    private fun rustModule(file: String): List<String> {
        val parts = file.split("/")
        // The nearest enclosing crate.
        val crate = rustCrate(parts) ?: return emptyList()
        val inside = parts.drop(crate)
        // src/bin is a binary crate root, not a child named bin.
        if (inside.firstOrNull() != "src" || inside.getOrNull(1) == "bin") return emptyList()
        val module = inside.drop(1).toMutableList()
        // A file path ending in a directory gives no ".rs" stem to drop; "src/a/mod.rs" maps to
        // [a], and "src/a/b.rs" to [a, b].
        val stem = module.removeLastOrNull()?.removeSuffix(".rs") ?: return emptyList()
        // The crate root file itself has no module path.
        if (module.isEmpty() && stem in setOf("lib", "main")) return emptyList()
        return if (stem == "mod") module else module + stem
    }

    /**
     * Narrows a `cargo test` plan to the tests of one Rust file, by module filter and crate target.
     */
    fun fileScope(file: String, plan: FileTestPlan): FileTestPlan {
        val profile = plan.profile
        if (profile.toolchain != "cargo" || profile.args != listOf("cargo", "test") || !file.endsWith(".rs")) return plan
        val module = rustModule(file)
        if (module.isEmpty()) return plan
        val tests = declarations(file).filter { it.test.kind == TestKind.TEST }
        if (tests.isEmpty()) return plan
        // When every test shares its outermost module, filter by that module too.
        val modules = tests.map { it.test.owners.firstOrNull() }.distinct()
        // The trailing "::" keeps the filter from also matching sibling modules that share this
        // prefix, e.g. "a::b::" excludes "a::bc".
        val filter = (module + listOfNotNull(modules.singleOrNull())).joinToString("::") + "::"
        val parts = file.split("/")
        val crate = rustCrate(parts) ?: return plan
        val sources = root.resolve(parts.take(crate).joinToString("/")).resolve("src")
        val lib = Files.isRegularFile(sources.resolve("lib.rs"))
        val bin = Files.isRegularFile(sources.resolve("main.rs"))
        // With both lib.rs and main.rs, or neither, no target flag is added and cargo runs every
        // target with the filter.
        val targets = when {
            lib && !bin -> listOf("--lib")
            bin && !lib -> listOf("--bins")
            else -> emptyList()
        }
        return plan.copy(profile = profile.copy(args = profile.args + targets + filter, runScope = "file"), scope = "file")
    }

    // Scans from the longest prefix down, so the deepest directory with a Cargo.toml wins; index 0
    // checks the root itself.
    private fun rustCrate(parts: List<String>): Int? = (parts.indices.reversed().firstOrNull { i ->
        Files.isRegularFile(root.resolve(parts.take(i).joinToString("/")).resolve("Cargo.toml"))
    })

    /**
     * Whether the file declares any test case.
     */
    fun declares(file: String): Boolean = declarations(file).any { it.test.kind == TestKind.TEST }

    /** The file's suites and test cases as toolchain launches, in source order, or empty. */
    fun launches(file: String, profile: UnitTestProfile): List<TestLaunch> {
        val command = TestCommand(profile.toolchain, profile.cwd, profile.args)
        val framework = TestFrameworks.default().of(command) ?: return emptyList()
        if (framework.id !in SELECTABLE) return emptyList()
        // The module is the file path relative to the profile's working directory, e.g.
        // "tests/test_a.py" under "." becomes "tests.test_a".
        val module = root.resolve(profile.cwd).normalize().relativize(root.resolve(file)).toString()
            .removeSuffix(".py").replace('/', '.')
        val python = framework.id == "pytest" || framework.id == "unittest"
        val javascript = framework.id in setOf("vitest", "jest", "node")
        val all = declarations(file)
        val cases = all.filter { it.test.kind == TestKind.TEST }.mapNotNull { declaration ->
            val name = declaration.name
            val owners = declaration.test.owners
            val tc = when (framework.id) {
                "unittest" -> TestCase(pythonSuite(module, owners), name, file = file, selector = pythonSuite(module, owners) + "." + name)
                "pytest" -> TestCase(pythonSuite(module, owners), name, file = file, selector = pythonSuite(module, owners) + "#" + name)
                "go" -> TestCase(command.args.last(), name, file = file, selector = declaration.suite + "#" + name)
                "cargo" -> TestCase(
                    declaration.suite, name, file = file,
                    selector = (listOf(declaration.suite).filter { it.isNotEmpty() } + name).joinToString("::"),
                )
                else -> when {
                    javascript -> TestCase(owners.joinToString(" "), name, file = file, selector = (owners + name).joinToString(" "))
                    else -> TestCase(declaration.suite, name, file = file, selector = declaration.suite + "#" + name)
                }
            }
            framework.select(command, tc, root)?.let { TestLaunch(name, declaration.source, it) }
        }
        val suites = all.filter { it.test.kind == TestKind.SUITE }.mapNotNull { group ->
            val named = when {
                python -> pythonSuite(module, group.test.owners + group.name)
                javascript -> (group.test.owners + group.name).joinToString(" ")
                else -> group.suite
            }
            framework.selectSuite(command, named, file, root)?.let { TestLaunch(group.name, group.source, it, "class") }
        }
        // Suites and cases are merged and ordered by their first declared line.
        return (suites + cases).sortedBy { it.source.first }
    }

    /**
     * Locates the declared test case a reported verdict belongs to, or null.
     */
    fun locate(case: TestCase, file: String, began: Long): TestSource? {
        val path = root.resolve(file).normalize()
        if (!path.startsWith(root) || !Files.isRegularFile(path)) return null
        // A file modified after the run began may not be what ran.
        if (Files.getLastModifiedTime(path).toMillis() > began) return null
        // Parameterized names such as "test(1)" or "test[a]" are reduced to the declared name
        // before matching.
        val name = case.name.substringBefore('(').substringBefore('[')
        val candidates = declarations(file).filter { it.test.kind == TestKind.TEST && it.name == name }

        val rust = "::" in case.suite || file.endsWith(".rs")
        val owner = case.suite.substringAfterLast('.').substringAfterLast('$')
        // A matching suite decides first; the owner name is compared only outside Rust, where "::"
        // paths do not end in that owner.
        fun byIdentity(it: Declaration) = when {
            it.suite == case.suite -> true
            !rust && owner == it.owner -> true
            // Otherwise by the reported line.
            case.line != null -> it.source.first == case.line
            else -> false
        }

        val unique = candidates.singleOrNull()
        // A lone same-named candidate stands when the report names this file, or for a Go test file.
        val lead = candidates.singleOrNull(::byIdentity)
            ?: unique?.takeIf { case.file == file || file.endsWith("_test.go") }
        if (lead != null) return lead.source

        // Otherwise, a reported line within the file as it was read.
        val line = case.line ?: return null
        val metadata = versions[file] ?: return null
        // Falls back to the reported line only for the same file, only for a non-failed case, and
        // only when the line is within the line count read, e.g. 1..40 for a 40-line file.
        return metadata.takeIf { case.file == file && case.status != CaseStatus.FAILED && line in 1..it.second }
            ?.let { TestSource(file, it.first, line, line) }
    }

    private fun pythonSuite(module: String, owners: List<String>) =
        if (owners.isEmpty()) module else "$module." + owners.joinToString(".")

    private companion object {
        /**
         * Frameworks whose suites and test cases can be launched one at a time.
         */
        val SELECTABLE = setOf("jvm", "pytest", "unittest", "go", "cargo", "vitest", "jest", "node")

    }
}
