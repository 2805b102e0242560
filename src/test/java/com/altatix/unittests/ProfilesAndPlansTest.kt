/*
 * Checks that a workspace derives run profiles from a project tree and plans runs for a single
 * file. The first test expects one profile per toolchain marker, in a fixed order, with a CTest
 * profile for the configured build folder. The second expects no plan for a Rust source file, a
 * file-scoped plan from a saved profile whose extensions match, and refusal of a path not written
 * in its own form.
 */
package com.altatix.unittests

import java.nio.file.Path
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ProfilesAndPlansTest {
    @TempDir
    lateinit var root: Path

    @TempDir
    lateinit var archive: Path

    @Test
    fun `profiles of marker files, a configured CMake tree and detected toolchains`() = runBlocking {
        write(root, "web/package.json", """{"scripts": {"test": "vitest"}}""")
        write(root, "py/pyproject.toml", "[tool.pytest.ini_options]")
        write(root, "py/tests/test_a.py", "def test_a():\n    pass")
        write(root, "rs/Cargo.toml", "[package]\nname = \"rs\"")
        write(root, "go/go.mod", "module example.com/go")
        write(root, "cpp/CMakeLists.txt", "project(cpp)\nadd_subdirectory(lib)")
        write(root, "cpp/lib/CMakeLists.txt", "add_library(lib a.c)")
        write(root, "cpp/build/CTestTestfile.cmake", "")
        val profiles = workspace(archive).use { it.profiles(root) }
        // The CTest entry is named after cpp/build, where CTestTestfile.cmake sits, not after the
        // folder holding CMakeLists.txt.
        assertEquals(
            listOf("Rust · rs", "Go · go", "CTest · cpp/build", "node · web", "python · py"),
            profiles.map { it.name },
        )
        assertEquals(listOf("npx", "vitest", "run") to "web", profiles[3].args to profiles[3].cwd)
        assertEquals(listOf("python3", "-m", "pytest"), profiles[4].args)
    }

    @Test
    fun `file plans of a source file and of a saved profile`() = runBlocking {
        write(root, "Cargo.toml", "[package]\nname = \"rs\"")
        write(root, "src/main.rs", "fn main() {}")
        write(root, "spec/a.rb", "")
        workspace(archive).use { workspace ->
            assertEquals(FileTestActions(false, emptyList()), workspace.filePlans(root, "src/main.rs"))

            // The {file} placeholder in fileArgs is filled with the requested path, giving rspec
            // spec/a.rb at file scope below.
            workspace.save(root, UnitTestProfile("RSpec", listOf("rspec"), fileExtensions = listOf("rb"), fileArgs = listOf("{file}")))
            val saved = workspace.filePlans(root, "spec/a.rb")
            assertEquals(true, saved.testFile)
            assertEquals(listOf("rspec", "spec/a.rb") to "file", saved.plans.single().profile.args to saved.plans.single().scope)
            // A name that is not the file's own path is refused.
            assertEquals(FileTestActions(false, emptyList()), workspace.filePlans(root, "spec/../spec/a.rb"))
        }
    }
}
