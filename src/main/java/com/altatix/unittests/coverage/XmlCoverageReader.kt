/*
 * Reads a Cobertura or JaCoCo XML coverage report with a streaming parser and turns it into
 * per-file line hits and branch counts. The read method walks the elements in order and tracks the
 * current package, file and method state, so each line element is stored under its source path.
 * Repeated lines keep their largest hit count. Branch data comes from JaCoCo cb/mb attributes or
 * from the Cobertura condition-coverage fraction.
 */
package com.altatix.unittests.coverage

import java.nio.file.Files
import java.nio.file.Path
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamReader

class XmlCoverageReader : CoverageReader {
    @Suppress("CyclomaticComplexMethod", "LoopWithTooManyJumpStatements", "LongMethod")
    override fun read(file: Path): List<FileCoverage> {
        val lines = linkedMapOf<String, MutableMap<Int, Long>>()
        val branches = linkedMapOf<String, MutableMap<Int, Pair<Int, Int>>>()
        val factory = XMLInputFactory.newFactory()
        // DTD processing and external entity resolution are turned off, so the parser does not
        // pull in content from outside the report.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false)
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        var pkg = ""
        var currentFile: String? = null
        var inMethod = false
        Files.newInputStream(file).use { input ->
            val xml = factory.createXMLStreamReader(input)
            try {
                while (xml.hasNext()) {
                    when (xml.next()) {
                        XMLStreamConstants.START_ELEMENT -> when (xml.localName) {
                            "package" -> pkg = xml.attr("name").orEmpty()
                            "class" -> currentFile = xml.attr("filename")
                            "sourcefile" -> currentFile = listOf(pkg, xml.attr("name"))
                                .filterNot { it.isNullOrEmpty() }
                                .joinToString("/")
                            "method" -> inMethod = true
                            "line" -> {
                                val target = currentFile
                                // Lines nested inside a method element are skipped, and so are
                                // lines seen outside any class or sourcefile.
                                if (target == null || inMethod) continue
                                val number = (xml.attr("number") ?: xml.attr("nr"))!!.toInt()
                                val hits = xml.attr("hits")?.toLong()
                                    ?: if (xml.attr("ci")!!.toLong() > 0L) 1L else 0L
                                // If a line number repeats for the same file, the larger hit count
                                // wins. For example, 0 and then 3 keeps 3.
                                lines.getOrPut(target) { linkedMapOf() }.merge(number, hits) { shown, next ->
                                    maxOf(shown, next)
                                }
                                val branch = xml.attr("cb")?.let { value ->
                                    val hit = value.toInt()
                                    // The pair is (covered, covered + missed). For example, cb=2
                                    // and mb=1 give (2, 3).
                                    hit to hit + xml.attr("mb")!!.toInt()
                                } ?: xml.attr("condition-coverage")?.let {
                                    // For example, "50% (1/2)" yields (1, 2). Text without a
                                    // parenthesised fraction gives null.
                                    CONDITION.find(it)?.let { match ->
                                        match.groupValues[1].toInt() to match.groupValues[2].toInt()
                                    }
                                }
                                // Lines with no branches are left out of the branch map.
                                if (branch != null && branch.second > 0) {
                                    branches.getOrPut(target) { linkedMapOf() }[number] = branch
                                }
                            }
                        }
                        XMLStreamConstants.END_ELEMENT -> when (xml.localName) {
                            "class", "sourcefile" -> currentFile = null
                            "method" -> inMethod = false
                        }
                    }
                }
            } finally {
                xml.close()
            }
        }
        // Throws IllegalArgumentException when the report has no usable line elements.
        require(lines.isNotEmpty()) { "No Cobertura or JaCoCo source lines found." }
        return lines.map { (name, hit) ->
            val covered = branches[name]?.mapValues { (_, value) ->
                BranchCount(value.first, value.second)
            }
            FileCoverage(
                name,
                hit,
                branchesHit = covered?.values?.sumOf(BranchCount::hit),
                branchesTotal = covered?.values?.sumOf(BranchCount::total),
                branches = covered.orEmpty(),
            )
        }
    }

    private fun XMLStreamReader.attr(key: String): String? = getAttributeValue(null, key)

    private companion object {
        val CONDITION = Regex("""\((\d+)/(\d+)\)""")
    }
}
