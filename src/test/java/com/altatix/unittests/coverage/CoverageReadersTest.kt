/*
 * Checks three coverage readers on small fixture files: LCOV, Cobertura and JaCoCo XML through one
 * reader, and Go coverprofiles. Each test compares per-file line hits and branch counts, or
 * statement blocks for Go, and expects IllegalArgumentException on malformed input.
 */
package com.altatix.unittests.coverage

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CoverageReadersTest {
    @TempDir
    lateinit var dir: Path

    private fun file(name: String, text: String) = Files.writeString(dir.resolve(name), text.trimIndent())

    @Test
    fun `lcov merges repeated lines and counts branches by line`() {
        val read = LcovReader().read(file("lcov.info", """
            SF:src/a.py
            DA:1,0
            DA:1,3
            DA:2,0
            BRDA:2,0,0,1
            BRDA:2,0,1,-
            end_of_record
            SF:src/b.py
            DA:5,1
            end_of_record
        """))
        assertEquals(listOf("src/a.py", "src/b.py"), read.map { it.path })
        assertEquals(mapOf(1 to 3L, 2 to 0L), read[0].hits)
        assertEquals(mapOf(2 to BranchCount(1, 2)), read[0].branches)
        assertEquals(1 to 2, read[0].branchesHit to read[0].branchesTotal)
        // b.py has no BRDA records, so its branch total is null rather than zero.
        assertEquals(null, read[1].branchesTotal)
        // A DA line with no SF record before it is rejected.
        assertFailsWith<IllegalArgumentException> { LcovReader().read(file("bad.info", "DA:1,1")) }
    }

    @Test
    fun `cobertura and jacoco reports give lines and branches`() {
        val cobertura = XmlCoverageReader().read(file("cobertura.xml", """
            <coverage><packages><package name="p"><classes>
              <class filename="src/a.py"><lines>
                <line number="1" hits="2"/>
                <line number="3" hits="0" branch="true" condition-coverage="50% (1/2)"/>
              </lines></class>
            </classes></package></packages></coverage>
        """)).single()
        assertEquals("src/a.py", cobertura.path)
        assertEquals(mapOf(1 to 2L, 3 to 0L), cobertura.hits)
        assertEquals(mapOf(3 to BranchCount(1, 2)), cobertura.branches)
        val jacoco = XmlCoverageReader().read(file("jacoco.xml", """
            <report name="r"><package name="com/x">
              <class name="com/x/A"><method name="m" desc="()V" line="4"><counter type="LINE" missed="0" covered="1"/></method></class>
              <sourcefile name="A.java">
                <line nr="4" mi="0" ci="3" mb="1" cb="1"/>
                <line nr="5" mi="2" ci="0" mb="0" cb="0"/>
              </sourcefile>
            </package></report>
        """)).single()
        // The path joins the package name com/x with the sourcefile name.
        assertEquals("com/x/A.java", jacoco.path)
        assertEquals(mapOf(4 to 1L, 5 to 0L), jacoco.hits)
        assertEquals(1 to 2, jacoco.branchesHit to jacoco.branchesTotal)
        assertFailsWith<IllegalArgumentException> { XmlCoverageReader().read(file("empty.xml", "<coverage/>")) }
    }

    @Test
    fun `go coverprofile gives statement blocks per file`() {
        val read = GoCoverageReader().read(file("go.coverprofile", """
            mode: count
            example.com/m/a.go:3.14,5.2 2 4
            example.com/m/a.go:7.1,8.2 1 0
        """)).single()
        assertEquals("example.com/m/a.go", read.path)
        assertEquals(listOf(StatementBlock(3, 5, 2, 4), StatementBlock(7, 8, 1, 0)), read.blocks)
        assertFailsWith<IllegalArgumentException> { GoCoverageReader().read(file("bad.coverprofile", "mode: count\nnot a block")) }
    }
}
