package com.altatix.unittests.report

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/** Finds and parses the JUnit-style `TEST-*.xml` reports a test run wrote.
 * The directory walk is bounded by depth and pruned by name. Parsing refuses any DOCTYPE via the
 * standard `disallow-doctype-decl` flag, and `read` returns `null` on any `IOException`/`SAXException`
 * instead of throwing. Cases keep document order. */
internal object JUnitXml {

    /** Directory names never descended into; the walk is also bounded by [DEPTH]. */
    private val PRUNED = setOf(
        "node_modules", ".git", ".gradle", ".idea", "src",
        ".venv", "dist", ".next",
    )

    /** A report is read only when one of its path segments is in [REPORTS]; directly under an
     * [OUTPUTS] directory, only the [REPORTS] directories are descended into. */
    private val REPORTS = setOf("test-results", "surefire-reports", "failsafe-reports")
    private val OUTPUTS = setOf("build", "target")

    /** `TEST-*.xml` reports under `dir` modified at/after [since], sorted; empty when the walk fails. */
    fun fresh(dir: Path, since: Long): List<Path> {
        val found = mutableListOf<Path>()
        try {
            Files.walkFileTree(dir, emptySet(), DEPTH, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(folder: Path, attributes: BasicFileAttributes): FileVisitResult {
                    // The starting directory itself is never pruned, even if its own name is in
                    // the pruned set.
                    if (folder == dir) return FileVisitResult.CONTINUE
                    val name = folder.fileName.toString()
                    if (name in PRUNED || name.startsWith(".")) return FileVisitResult.SKIP_SUBTREE
                    // Under a build or target directory only the report folders are entered, so
                    // compiled classes and other outputs are never walked.
                    if (folder.parent?.fileName?.toString() in OUTPUTS && name !in REPORTS) {
                        return FileVisitResult.SKIP_SUBTREE
                    }
                    return FileVisitResult.CONTINUE
                }
                override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
                    val name = file.fileName.toString()
                    if (name.startsWith("TEST-") && name.endsWith(".xml") &&
                        attributes.lastModifiedTime().toMillis() >= since &&
                        file.any { it.toString() in REPORTS }
                    ) found.add(file)
                    return FileVisitResult.CONTINUE
                }
                // An unreadable entry is skipped, not fatal.
                override fun visitFileFailed(file: Path, failure: IOException) = FileVisitResult.CONTINUE
            })
        } catch (_: IOException) {
            // A failure to walk the whole tree yields no reports rather than a partial list.
            return emptyList()
        }
        // Sorting gives a stable order independent of the file system's listing order.
        return found.sorted()
    }

    private const val DEPTH = 12

    /** Parse one report; `null` when unreadable/malformed. */
    fun read(file: Path, place: (String) -> String = { it }, qualified: Boolean = false): List<TestCase>? {
        return try {
            val factory = DocumentBuilderFactory.newInstance()
            // Refuse any DOCTYPE outright, which blocks external entities and entity-expansion bombs.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            val document = factory.newDocumentBuilder().apply { setErrorHandler(DefaultHandler()) }.parse(file.toFile())
            val nodes = document.getElementsByTagName("testcase")
            (0 until nodes.length).map { toTestCase(nodes.item(it) as Element, place, qualified) }
        } catch (_: IOException) {
            null
        } catch (_: SAXException) {
            null
        }
    }

    /** A stack frame `at Class.method(File.ext:line)`, optionally behind `module/` prefixes;
     * groups are the frame, the file and the line. */
    private val FRAME = Regex("""at\s+(?:[^\s/(]*/)*([^(\n]+)\(([\w.$-]+):(\d+)\)""")

    private fun toTestCase(element: Element, place: (String) -> String, qualified: Boolean): TestCase {
        // The selector always uses the full class name, even when the shown suite is shortened, so
        // selectors stay distinct across packages.
        val suite = element.getAttribute("classname")
        val name = element.getAttribute("name")
        // The report gives seconds; "0.25" becomes 250 ms, and a missing or non-numeric time
        // leaves the duration null.
        val duration = element.getAttribute("time").toDoubleOrNull()?.let { (it * 1000).toLong() }
        val written = element.getAttribute("file").takeIf(String::isNotEmpty)
        val line = element.getAttribute("line").toIntOrNull()
        // A failure element wins over an error element; only the first of either counts.
        val problem = listOf("failure", "error").firstNotNullOfOrNull {
            element.getElementsByTagName(it).item(0) as? Element
        }
            ?: return TestCase(
                suite = if (qualified) suite else suite.substringAfterLast('.'), name = name,
                status = if (element.getElementsByTagName("skipped").length > 0) CaseStatus.SKIPPED
                else CaseStatus.PASSED,
                durationMs = duration,
                file = written?.let(place),
                line = line,
                selector = "$suite#$name",
            )
        val trace = problem.textContent.orEmpty()
        // Without a `message` attribute, take the assertion message from the trace.
        val said = problem.getAttribute("message").trim().takeIf(String::isNotEmpty) ?: Assertion.message(trace)
        // Expected and received come from the message first, then from the full trace; both stay
        // null when neither matches.
        val (expected, received) = Assertion.of(said) ?: Assertion.of(trace) ?: (null to null)
        // Without a declared file, the first frame in the suite's own class gives the location.
        val frame = if (written == null) FRAME.findAll(trace)
            .firstOrNull { it.groupValues[1].let { c -> c.startsWith("$suite.") || c.startsWith("$suite$") } }
        else null
        // With a declared file but no line, take the line from a `file:line:col` of that file in the trace.
        val traced = if (written != null && line == null) {
            // The declared file name is escaped, so dots or other regex characters in it match
            // literally.
            Regex(Regex.escape(written) + """:(\d+):\d+""").find(trace)?.groupValues?.get(1)?.toIntOrNull()
        } else null
        return TestCase(
            // Unless qualified, only the last segment of the class name is shown.
            suite = if (qualified) suite else suite.substringAfterLast('.'),
            name = name,
            status = CaseStatus.FAILED,
            message = said,
            expected = expected,
            actual = received,
            file = written?.let(place) ?: frame?.groupValues?.get(2),
            line = line ?: traced ?: frame?.groupValues?.get(3)?.toIntOrNull(),
            durationMs = duration,
            selector = "$suite#$name",
        )
    }
}
