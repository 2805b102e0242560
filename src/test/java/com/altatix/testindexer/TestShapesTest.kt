/*
 * Parses short sources in several languages and flattens what TestShapes.of finds into strings of
 * kind, owner path with name, and first-last line. Each case therefore compares a single list.
 * Lines count from 1 after trimIndent, which drops the blank first and last lines of a raw string.
 */
package com.altatix.testindexer

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SourceParser
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class TestShapesTest {
    private fun shapes(file: String, text: String): List<String> {
        // The text is handed over as a lambda so that a file with no known extension, such as
        // bin/check, can be recognised by its content.
        val language = Language.forFile(file) { text.trimIndent() }!!
        var found = emptyList<DeclaredTest>()
        // found is set inside the parser's callback, so shapes returns whatever TestShapes.of
        // produced there.
        SourceParser.parse(file, language, text.trimIndent()) { _, tree -> found = TestShapes.of(language, tree) }
        return found.map { "${it.kind} ${(it.owners + it.name).joinToString("/")} ${it.first}-${it.last}" }
    }

    @Test
    fun `python classes in classes, TestCase suites and module tests, in a file told by its shebang`() = assertEquals(
        listOf("TEST test_top 2-3", "SUITE TestMath 4-9", "TEST TestMath/test_add 5-6", "SUITE TestMath/Inner 7-9", "TEST TestMath/Inner/test_deep 9-9", "SUITE Other 10-11"),
        shapes("bin/check", """
            #!/usr/bin/env python3
            def test_top():
                pass
            class TestMath:
                def test_add(self):
                    pass
                class Inner:
                    @mark
                    def test_deep(self): pass
            class Other(unittest.TestCase):
                def helper(self): pass
        """),
    )

    @Test
    fun `java and kotlin test methods in nested classes`() {
        assertEquals(
            listOf("SUITE CalcTest 1-6", "TEST CalcTest/adds 2-2", "SUITE CalcTest/Inner 3-5", "TEST CalcTest/Inner/deep 4-4"),
            shapes("CalcTest.java", """
                class CalcTest {
                    @Test void adds() {}
                    @Nested class Inner {
                        @org.junit.jupiter.api.RepeatedTest(2) void deep() {}
                    }
                }
            """),
        )
        assertEquals(
            listOf("SUITE CalcTest 1-7", "TEST CalcTest/adds two 2-2", "SUITE CalcTest/Inner 3-5", "TEST CalcTest/Inner/deep 4-4"),
            shapes("CalcTest.kt", """
                class CalcTest {
                    @Test fun `adds two`() {}
                    inner class Inner {
                        @ParameterizedTest fun deep() {}
                    }
                    fun helper() {}
                }
            """),
        )
    }

    @Test
    fun `go tests, rust mods in mods, and describes in describes`() {
        // Only TestAdd counts: Testing continues with a lower-case letter, and TestB takes
        // *testing.B.
        assertEquals(
            listOf("TEST TestAdd 2-2"),
            shapes("calc_test.go", "package calc\nfunc TestAdd(t *testing.T) {}\nfunc Testing(t *testing.T) {}\nfunc TestB(b *testing.B) {}"),
        )
        // The same function in calc.go yields nothing, because the file name lacks _test.
        assertEquals(emptyList(), shapes("calc.go", "package calc\nfunc TestAdd(t *testing.T) {}"))
        assertEquals(
            listOf("SUITE tests 2-8", "TEST tests/adds 4-4", "SUITE tests/inner 5-7", "TEST tests/inner/deep 6-6"),
            shapes("calc.rs", """
                #[cfg(test)]
                mod tests {
                    #[test]
                    fn adds() {}
                    mod inner {
                        #[tokio::test] async fn deep() {}
                    }
                }
                fn not_a_test() {}
            """),
        )
        // describe.each keeps its title template. test.only and test.skip still count as tests,
        // and so does Deno.test.
        assertEquals(
            listOf("SUITE math 1-6", "TEST math/adds 2-2", "SUITE math/inner %s 3-5", "TEST math/inner %s/deep 4-4", "TEST top 7-7", "TEST deno 8-8"),
            shapes("math.test.ts", """
                describe('math', () => {
                  it('adds', () => {});
                  describe.each([1])('inner %s', (n) => {
                    test.only(`deep`, () => { expect(n).toBe(1); });
                  });
                });
                test.skip("top", () => {});
                Deno.test("deno", () => {});
            """),
        )
    }
}
