package com.altatix.unittests.coverage

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries

/**
 * Detects whether the pytest coverage plugin (`pytest-cov`) is available for a Python project.
 *
 * A virtual environment is checked for an installed `pytest_cov` package in its `site-packages`;
 * without one, the dependency manifests are searched for the package's name.
 */
object PytestCoverage {
  /** The flag that enables coverage. */
  const val FLAG = "--cov"

  // Virtual environment directory names, checked in this order.
  private val ENVIRONMENTS = listOf(".venv", "venv", ".env", "env")

  // A manifest is read whole, so its size is bounded; larger files are skipped.
  private const val MAX_MANIFEST: Long = 16L * 1024 * 1024

  /** True when the user already asks for coverage on the pytest command line. */
  fun asked(args: List<String>): Boolean = args.any { isFlag(it) }

  /** Whether [word] is a coverage flag: `--cov`, `--cov=path`, or any `--cov-` option. */
  fun isFlag(word: String): Boolean = word == FLAG || word.startsWith("$FLAG=") || word.startsWith("$FLAG-")

  /**
   * True when the project under [cwd] has coverage available, searching upward without leaving
   * [root]. The first virtual environment found decides; otherwise any manifest naming the plugin does.
   */
  fun available(
    cwd: Path,
    root: Path,
  ): Boolean {
    // Both paths are normalized so the startsWith bound compares like with like; a cwd outside
    // root checks nothing and yields false.
    val top = root.toAbsolutePath().normalize()
    var dir: Path? = cwd.toAbsolutePath().normalize()
    var manifests = false
    while (dir != null && dir.startsWith(top)) {
      val here = dir
      for (name in ENVIRONMENTS) {
        // The first environment name holding a pyvenv.cfg wins, even if its site-packages list is
        // empty.
        val sites = sitePackages(here.resolve(name)) ?: continue // not a venv
        // A venv found here decides the answer; manifests are not consulted.
        return sites.any { Files.exists(it.resolve("pytest_cov")) }
      }
      // Once a manifest matches, later directories are not read again, but the walk goes on since
      // a venv further up still decides.
      if (!manifests) {
        manifests =
          MANIFESTS.any { names(here.resolve(it)) } ||
            requirements(here)
      }
      // At the filesystem root parent is null, which also ends the loop.
      dir = here.parent
    }
    return manifests
  }

  /** The dependency manifests searched for the plugin's name. */
  private val MANIFESTS = listOf("uv.lock", "poetry.lock", "pdm.lock", "Pipfile.lock", "pyproject.toml", "setup.cfg", "tox.ini")

  /**
   * The `site-packages` directories of the environment, for both Unix and Windows layouts.
   * Null when no venv stands there; a list when one does but holds nothing.
   */
  private fun sitePackages(env: Path): List<Path>? {
    // A directory without pyvenv.cfg is not treated as a venv, so a plain env folder is ignored.
    if (!Files.isDirectory(env) || !Files.isRegularFile(env.resolve("pyvenv.cfg"))) return null
    val lib = env.resolve("lib")
    // On Unix the lib directory holds one python-version folder per interpreter, for example
    // lib/python3.12/site-packages.
    val unix = if (Files.isDirectory(lib)) lib.listDirectoryEntries("python*") else emptyList()
    val windows = env.resolve("Lib/site-packages")
    return unix.map { it.resolve("site-packages") } + listOfNotNull(windows.takeIf { Files.isDirectory(it) })
  }

  /** Whether [path] is a file, within the size bound, whose text mentions the plugin. */
  private fun names(path: Path): Boolean {
    // Files at or above 16 MiB count as not naming the plugin instead of being read into memory.
    if (!Files.isRegularFile(path) || Files.size(path) >= MAX_MANIFEST) return false
    val text = Files.readString(path)
    // Both the distribution spelling and the import spelling are matched, since lock files and
    // configs use either.
    return "pytest-cov" in text || "pytest_cov" in text
  }

  /** A `requirements*.txt` here or in a `requirements/` directory, read like any other manifest. */
  private fun requirements(dir: Path): Boolean {
    // A missing requirements directory adds nothing rather than throwing from
    // listDirectoryEntries.
    val files =
      dir.listDirectoryEntries("requirements*.txt") +
        if (Files.isDirectory(dir.resolve("requirements"))) dir.resolve("requirements").listDirectoryEntries("*.txt") else emptyList()
    return files.any(::names)
  }
}
