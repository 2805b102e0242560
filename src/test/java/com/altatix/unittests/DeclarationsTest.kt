/*
 * Writes small projects for several toolchains under a temporary root and checks the plans and
 * single-test launches that the workspace derives from each declared suite and case. The later
 * tests run pytest for real. They check that a case launch runs only its case, that a full run's
 * cases point at their declarations, and that a saved launch follows its test after lines are
 * added above it.
 */
package com.altatix.unittests

import com.altatix.unittests.report.CaseStatus
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DeclarationsTest {
    @TempDir
    lateinit var root: Path

    @TempDir
    lateinit var archive: Path

    private val math = """
        class TestMath:
            def test_add(self):
                assert 1 + 1 == 2

            def test_sub(self):
                assert 2 - 1 == 2
    """

    @Test
    fun `file plans launch each suite and case a file declares`() = runBlocking {
        write(root, "py/pytest.ini", "[pytest]")
        write(root, "py/tests/test_math.py", math)
        write(root, "rs/Cargo.toml", "[package]\nname = \"rs\"")
        write(root, "rs/src/lib.rs", "mod calc;")
        write(root, "rs/src/calc.rs", "#[cfg(test)]\nmod tests {\n    #[test]\n    fn adds() {}\n}")
        write(root, "go/go.mod", "module example.com/go")
        write(root, "go/calc/calc_test.go", "package calc\n\nimport \"testing\"\n\nfunc TestAdd(t *testing.T) {}")
        write(root, "web/package.json", """{"scripts": {"test": "vitest"}}""")
        write(root, "web/math.test.ts", "describe('math', () => {\n  it('adds', () => {});\n});")
        write(root, "jvm/pom.xml", "<project/>")
        write(root, "jvm/src/test/java/x/CalcTest.java", "package x;\nclass CalcTest {\n    @Test void adds() {}\n}")
        write(root, "deno/deno.json", "{}")
        write(root, "deno/a_test.ts", "Deno.test(\"adds\", () => {\n});\n\nDeno.test(\"subtracts\", () => {\n  const got = 5 - 3;\n  if (got !== 1) throw new Error(\"sub\");\n});")
        workspace(archive).use { workspace ->
            val python = workspace.filePlans(root, "py/tests/test_math.py")
            // The node ids are relative to py, the folder that holds pytest.ini, not to root.
            assertEquals(
                listOf(
                    Triple("TestMath", "class", "tests/test_math.py::TestMath"),
                    Triple("test_add", "test", "tests/test_math.py::TestMath::test_add"),
                    Triple("test_sub", "test", "tests/test_math.py::TestMath::test_sub"),
                ),
                python.tests.map { Triple(it.name, it.scope, it.args.last()) },
            )
            assertEquals(TestSource("py/tests/test_math.py", python.tests[1].source.version, 2, 3), python.tests[1].source)
            val rust = workspace.filePlans(root, "rs/src/calc.rs")
            // The calc.rs file plan filters on the module path calc::tests:: under --lib, and the
            // single test adds --exact after --.
            assertEquals(listOf("cargo", "test", "--lib", "calc::tests::") to "file", rust.plans.single().profile.args to rust.plans.single().scope)
            assertEquals(listOf("cargo", "test", "--lib", "calc::tests::adds", "--", "--exact"), rust.tests.single { it.scope == "test" }.args)
            // Go quotes the name between \Q and \E, anchors it, and targets the package folder
            // relative to go.mod.
            assertEquals(listOf("go", "test", "-run", "^\\QTestAdd\\E$", "./calc"), workspace.filePlans(root, "go/calc/calc_test.go").tests.single().args)
            // Vitest gets run plus a -t pattern that joins the describe and it titles with a
            // space, anchored at both ends.
            assertEquals(
                listOf("npx", "vitest", "run", "math.test.ts", "-t", "^(?:math adds)$"),
                workspace.filePlans(root, "web/math.test.ts").tests.single { it.scope == "test" }.args,
            )
            // Maven plans the class first, then the class with #method.
            assertEquals(
                listOf(listOf("mvn", "test", "-Dtest=x.CalcTest"), listOf("mvn", "test", "-Dtest=x.CalcTest#adds")),
                workspace.filePlans(root, "jvm/src/test/java/x/CalcTest.java").tests.map { it.args },
            )
            val deno = workspace.filePlans(root, "deno/a_test.ts")
            // Deno yields one file plan, with the file relative to deno.json.
            assertEquals(listOf("deno", "test", "a_test.ts"), deno.plans.single().profile.args)
        }
    }

    @Test
    fun `a launch runs its one case, and a full run's cases point at their declarations`() = runBlocking {
        write(root, "pytest.ini", "[pytest]")
        write(root, "tests/test_math.py", math)
        workspace(archive).use { workspace ->
            val actions = workspace.filePlans(root, "tests/test_math.py")
            // A full run ties each case to the first line of its def: test_add at 2, test_sub at
            // 5.
            val full = workspace.ended(root, workspace.start(root, actions.plans.single().profile, "", "").id)
            assertEquals(listOf(2, 5), full.cases!!.map { it.source!!.first })
            val launch = actions.tests.single { it.name == "test_sub" }
            // The launch swaps in the case's args and uses its source as the target, so only
            // test_sub runs, and it fails.
            val one = workspace.ended(root, workspace.start(root, actions.plans.single().profile.copy(args = launch.args, target = launch.source), "", "").id)
            assertEquals(listOf("test_sub" to CaseStatus.FAILED), one.cases!!.map { it.name to it.status })
        }
    }

    @Test
    fun `a saved single-test profile follows its test when lines are added above it`() = runBlocking {
        write(root, "pytest.ini", "[pytest]")
        write(root, "tests/test_math.py", math)
        workspace(archive).use { workspace ->
            val actions = workspace.filePlans(root, "tests/test_math.py")
            val launch = actions.tests.single { it.name == "test_sub" }
            val saved = actions.plans.single().profile.copy(name = "sub", args = launch.args, target = launch.source)
            // Adding two lines above shifts test_sub from 5-6 to 7-8. current must move the
            // target, while the args, which name the test by node id, stay the same.
            write(root, "tests/test_math.py", "import os\n\n" + math.trimIndent())
            val moved = workspace.current(root, saved, launch.source)
            assertEquals(launch.args to (7 to 8), moved.args to (moved.target!!.first to moved.target!!.last))
        }
    }
}
