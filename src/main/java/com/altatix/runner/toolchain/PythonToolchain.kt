/*
 * Builds Python test commands. pytest is used when a pytest.ini or conftest.py sits in the folder
 * or a manifest there mentions pytest, and unittest otherwise. Suite commands run from each
 * manifest folder that holds a Python test file, plus one from the root for test files outside
 * every folder with a Python manifest. The folder's .venv interpreter is used when present, else
 * python3.
 */
package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles
import java.nio.file.Files

/** Python projects: pytest where it is configured or named, else unittest discovery. */
class PythonToolchain : RunToolchain {
    override val id = "python"
    override val label = "Python tests"
    override val manifests = setOf("pyproject.toml", "setup.cfg", "setup.py", "pytest.ini", "tox.ini", "requirements.txt")
    override val kinds = setOf("py")

    override fun tests(project: ProjectFiles, manifest: String, testFiles: List<String>): List<TestCommand> {
        val dir = ProjectFiles.parent(manifest)
        // A manifest alone is no sign of tests: its directory must hold a Python test file.
        if (testFiles.none { it.endsWith(".py") && (dir.isEmpty() || it.startsWith("$dir/")) }) return emptyList()
        return listOf(suite(project, dir))
    }

    /** A root command for Python test files that no manifest's directory holds. */
    override fun unowned(project: ProjectFiles, testFiles: List<String>): List<TestCommand> {
        // These are the folders of every file named like a manifest, whether or not they hold
        // tests. A root manifest gives "", which marks every file as owned, so no root command is
        // added.
        val dirs = project.files.filter { it.substringAfterLast('/') in manifests }.map(ProjectFiles::parent)
        val loose = testFiles.filter { file -> file.endsWith(".py") && dirs.none { it.isEmpty() || file.startsWith("$it/") } }
        // At most one root command is made, however many loose files there are.
        return if (loose.isEmpty()) emptyList() else listOf(suite(project, ""))
    }

    override fun fileTests(owner: String, project: ProjectFiles, file: String): List<TestCommand> {
        val dir = ProjectFiles.parent(owner)
        val rel = RunToolchains.relative(owner, file)
        // The interpreter and the runner are both chosen from the owner's folder, which is also
        // where the command runs.
        val python = python(project, dir)
        val args = if (pytest(project, dir)) {
            listOf(python, "-m", "pytest", rel)
        } else {
            // unittest takes a dotted module name, so "tests/test_x.py" becomes "tests.test_x".
            listOf(python, "-m", "unittest", rel.removeSuffix(".py").replace('/', '.'))
        }
        return listOf(TestCommand(id, ProjectFiles.cwd(dir), args))
    }

    private fun suite(project: ProjectFiles, dir: String): TestCommand {
        val python = python(project, dir)
        // Without pytest, unittest discovers tests from the folder the command runs in.
        val args = if (pytest(project, dir)) listOf(python, "-m", "pytest") else listOf(python, "-m", "unittest", "discover")
        return TestCommand(id, ProjectFiles.cwd(dir), args)
    }

    // The project's own virtual environment, when it has one.
    private fun python(project: ProjectFiles, dir: String) =
        ProjectFiles.join(dir, ".venv/bin/python").takeIf(project::exists)?.let { ".venv/bin/python" } ?: "python3"

    private fun pytest(project: ProjectFiles, dir: String): Boolean {
        // Either file in the folder is enough on its own to choose pytest.
        if (project.exists(ProjectFiles.join(dir, "pytest.ini")) || project.exists(ProjectFiles.join(dir, "conftest.py"))) return true
        return manifests.any { name ->
            val file = project.root.resolve(ProjectFiles.join(dir, name))
            // Any occurrence of the word in a manifest's text counts, such as a requirements.txt
            // line naming pytest.
            Files.isRegularFile(file) && "pytest" in Files.readString(file)
        }
    }
}
