/*
 * Builds the list of unit test commands a project can run, from three sources. These are commands
 * the toolchains detect from its test files, marker files matched to preset profiles, and CMake
 * projects whose build directory already holds a CTest file. Each marker hit reuses its preset
 * with the marker's directory as working directory. The merged list keeps only the first profile
 * for each pair of working directory and arguments, so marker and CMake profiles win over detected
 * ones with the same command.
 */
package com.altatix.unittests

import com.altatix.projectmodel.ManifestIndex
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.nativebuild.CMakeProject
import com.altatix.runner.toolchain.RunToolchains
import com.altatix.staticanalysis.TestFiles

class ProjectProfiles(
  private val toolchains: RunToolchains = RunToolchains.default(),
) {
  fun discover(project: ProjectFiles): List<UnitTestProfile> {
    val testFiles = project.files.filter { TestFiles.isTest(it) }
    val detected = toolchains.tests(project, testFiles).map { command ->
      val task = command.args.firstOrNull { it.startsWith(':') }
      UnitTestProfile(
        name = listOfNotNull(command.toolchain, command.cwd, task).joinToString(" · "),
        args = command.args,
        cwd = command.cwd,
        toolchain = command.toolchain,
      )
    }
    val index = ManifestIndex(project.files)
    val suites = MARKERS.flatMap { (file, prototype) ->
      index.named(setOf(file)).map { path ->
        val dir = ProjectFiles.cwd(ProjectFiles.parent(path))
        prototype.copy(name = "${prototype.name} · $dir", cwd = dir)
      }
    }
    val cmake = index.named(setOf("CMakeLists.txt"))
      .filter { CMakeProject.owns(it, project) }
      .mapNotNull { manifest ->
        val build = CMakeProject(ProjectFiles.parent(manifest)).build
        // The key is present in MARKERS, so getValue does not throw here. The profile is dropped
        // unless the build directory already contains CTestTestfile.cmake.
        MARKERS.getValue("CTestTestfile.cmake").copy(name = "CTest · $build", cwd = build)
          .takeIf { project.exists("$build/CTestTestfile.cmake") }
      }
    // Because the list is concatenated in this order, distinctBy keeps a suite or CTest profile
    // over a detected one with equal cwd and args.
    return (suites + cmake + detected).distinctBy { it.cwd to it.args }
  }

  companion object {
    /**
     * Keys are exact file names matched through ManifestIndex.named. Both PHPUnit config names map
     * to the same command, so a directory holding both gives two profiles with the same cwd and
     * args, and distinctBy keeps only the first.
     */
    val MARKERS: Map<String, UnitTestProfile> = mapOf(
      "Cargo.toml" to UnitTestProfile("Rust", listOf("cargo", "test"), toolchain = "cargo"),
      "go.mod" to UnitTestProfile("Go", listOf("go", "test", "./..."), toolchain = "go"),
      "Package.swift" to UnitTestProfile("Swift", listOf("swift", "test"), toolchain = "swift"),
      "build.sbt" to UnitTestProfile("Scala", listOf("sbt", "test"), fileExtensions = listOf("scala")),
      ".rspec" to UnitTestProfile("RSpec", listOf("bundle", "exec", "rspec"), fileExtensions = listOf("rb"), fileArgs = listOf("{file}")),
      "phpunit.xml" to UnitTestProfile("PHPUnit", listOf("vendor/bin/phpunit", "--log-junit", "{out}/cases.xml"), report = "{out}/cases.xml", fileExtensions = listOf("php"), fileArgs = listOf("{file}")),
      "phpunit.xml.dist" to UnitTestProfile("PHPUnit", listOf("vendor/bin/phpunit", "--log-junit", "{out}/cases.xml"), report = "{out}/cases.xml", fileExtensions = listOf("php"), fileArgs = listOf("{file}")),
      "dart_test.yaml" to UnitTestProfile("Dart", listOf("dart", "test"), fileExtensions = listOf("dart"), fileArgs = listOf("{file}")),
      ".busted" to UnitTestProfile("Busted", listOf("busted"), fileExtensions = listOf("lua"), fileArgs = listOf("{file}")),
      "CTestTestfile.cmake" to UnitTestProfile("CTest", listOf("ctest", "--output-junit", "{out}/cases.xml"), report = "{out}/cases.xml", fileExtensions = listOf("c", "cc", "cpp", "cxx")),
      "MODULE.bazel" to UnitTestProfile("Bazel", listOf("bazel", "test", "//...")),
    )
  }
}
