/*
 * Checks TestFiles.isTest on every naming form it accepts and on near misses that hold "test"
 * inside a word or in an unrecognised form, such as latest.go, attest/a.py or b.test.rb.
 */
package com.altatix.staticanalysis

import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class TestFilesTest {
    @Test
    fun `each naming form is a test file and a near miss is not`() {
        val tests = listOf(
            "a/test_calc.py", "calc_test.py", "pkg/calc_test.go", "web/a.test.ts", "a_test.ts", "src/x/CalcTest.kt",
            "Sources/BankTests.swift", "crate/tests/api.rs", "src/test/java/x/Util.java",
        )
        val sources = listOf("contest.py", "latest.go", "a.testing.ts", "Testing.java", "src/main.rs", "attest/a.py", "b.test.rb")
        assertEquals(tests, tests.filter(TestFiles::isTest))
        assertEquals(emptyList(), sources.filter(TestFiles::isTest))
    }
}
