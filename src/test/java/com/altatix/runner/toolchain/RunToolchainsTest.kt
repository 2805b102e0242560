/*
 * Builds small project trees on disk and checks the test commands each toolchain derives. These
 * include per-file commands from the manifest that owns a file, project-wide commands, and owners
 * looked up by folder and file kind. The ProjectFiles listing passed to a toolchain can differ
 * from what exists on disk.
 */
package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RunToolchainsTest {
    @TempDir
    lateinit var root: Path

    /**
     * Creates the parent folders under root and writes text to the last path segment; the default
     * leaves an empty file, for files that matter only by existing.
     */
    private fun write(path: String, text: String = "") =
        Files.writeString(Files.createDirectories(root.resolve(path).parent).resolve(path.substringAfterLast('/')), text)

    private fun project(vararg files: String) = ProjectFiles(root, files.toList())

    @Test
    fun `node calls a plain runner directly, else the package manager's test script`() {
        val node = NodeToolchain()
        write("a/package.json", """{"scripts": {"test": "jest"}}""")
        write("b/package.json", """{"scripts": {"test": "jest --ci && eslint ."}}""")
        write("b/yarn.lock")
        write("c/package.json", """{"scripts": {"test": "node --test"}}""")
        write("d/package.json", """{"name": "no tests"}""")
        val project = project("a/package.json", "b/package.json", "c/package.json", "d/package.json")
        // a's test script is plain jest, so jest is called directly through npx, with the file
        // relative to the package folder.
        assertEquals(listOf("npx", "jest", "x.test.js"), node.fileTests("a/package.json", project, "a/x.test.js").single().args)
        // b's script chains eslint after jest, so the whole test script runs instead, through
        // yarn, the manager that yarn.lock names.
        assertEquals(listOf("yarn", "run", "test"), node.fileTests("b/package.json", project, "b/x.test.js").single().args)
        assertEquals(listOf("node", "--test", "t/x.test.js"), node.fileTests("c/package.json", project, "c/t/x.test.js").single().args)
        // The project-wide list has one command per package that has a test script, in listing
        // order; d has no scripts and adds nothing.
        assertEquals(
            listOf(listOf("npx", "jest"), listOf("yarn", "run", "test"), listOf("node", "--test")),
            RunToolchains(listOf(node)).tests(project, emptyList()).map { it.args },
        )
    }

    @Test
    fun `gradle subproject task, cargo test target and swift filter`() {
        write("settings.gradle")
        write("gradlew")
        write("app/build.gradle")
        val gradle = GradleToolchain().fileTests("app/build.gradle", project(), "app/src/test/kotlin/x/y/CalcTest.kt").single()
        // settings.gradle makes app a subproject, so the task is :app:test. The wrapper on disk is
        // called, and the class filter is the path below src/test/kotlin in dotted form.
        assertEquals(TestCommand("gradle", ".", listOf("./gradlew", ":app:test", "--tests", "x.y.CalcTest")), gradle)
        assertEquals(
            listOf("cargo", "test", "--test", "api"),
            CargoToolchain().fileTests("crate/Cargo.toml", project(), "crate/tests/api.rs").single().args,
        )
        assertEquals(
            listOf("swift", "test", "--filter", "BankTests.AccountTests"),
            SwiftToolchain().fileTests("Package.swift", project(), "Tests/BankTests/AccountTests.swift").single().args,
        )
    }

    @Test
    fun `owners are found on disk though not listed, by the file's kind`() {
        write("svc/go.mod", "module m")
        write("svc/pom.xml")
        // Neither svc/go.mod nor svc/pom.xml is listed in project(), so owners come from disk, and
        // the kind, go or java, picks which of the two owners is returned.
        val owners = RunToolchains.default().testOwners(project(), "svc", "go")
        assertEquals(listOf("go" to "svc/go.mod"), owners.map { it.first.id to it.second })
        assertEquals(listOf("maven"), RunToolchains.default().testOwners(project(), "svc", "java").map { it.first.id })
    }

    @Test
    fun `python runs unittest without pytest, and test files alone make a root command`() {
        write("lib/setup.py", "from setuptools import setup")
        val project = project("lib/setup.py", "lib/tests/test_a.py", "scripts/test_tool.py")
        // lib has setup.py and gets its own command, and scripts/test_tool.py has no owner, so it
        // yields a command at the root. With no pytest set up, both use unittest discover.
        assertEquals(
            listOf(TestCommand("python", "lib", listOf("python3", "-m", "unittest", "discover")), TestCommand("python", ".", listOf("python3", "-m", "unittest", "discover"))),
            RunToolchains(listOf(PythonToolchain())).tests(project, listOf("lib/tests/test_a.py", "scripts/test_tool.py")),
        )
        // The single file turns into the dotted module tests.test_a, relative to lib, the folder
        // of setup.py.
        assertEquals(listOf("python3", "-m", "unittest", "tests.test_a"), PythonToolchain().fileTests("lib/setup.py", project, "lib/tests/test_a.py").single().args)
    }
}
