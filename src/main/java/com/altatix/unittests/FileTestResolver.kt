package com.altatix.unittests

import com.altatix.projectmodel.ProjectFiles
import com.altatix.runner.toolchain.RunToolchains
import com.altatix.runner.toolchain.TestCommand
import com.altatix.staticanalysis.TestFiles
import com.altatix.unittests.report.TestFrameworks

/**
 * Turns one edited file into the test runs that target it, from the project's Run
 * profiles (file_args) and the toolchains' own per-file test commands.
 *
 * Walks up from the file's own directory to the root, and acts at the **first** level
 * that yields anything runnable:
 * - a Run profile whose file extensions include the file's, anchored at that
 *   directory, yields its file-targeted plans;
 * - else the directory's test build owners and top-level marker manifests yield
 *   their plans, but only for test files.
 */
class FileTestResolver(
    private val tools: RunToolchains = RunToolchains.default(),
    private val frameworks: TestFrameworks = TestFrameworks.default(),
) {
    fun resolve(project: ProjectFiles, file: String, profiles: List<UnitTestProfile>, declares: Boolean = false): FileTestActions {
        val ext = file.substringAfterLast('.', "").lowercase()
        val isTest = declares || TestFiles.isTest(file) ||
            file.startsWith("Tests/") || file.contains("/Tests/") || file.endsWith(".bats")
        val marker = ProjectProfiles.MARKERS.filterValues { ext in it.fileExtensions }
        val customByMarker = profiles.filter { ext in it.fileExtensions }.groupBy { project.root.resolve(it.cwd).normalize() }
        // Exits before the walk when no later branch could return plans: a non-test file needs a
        // Run profile matching its extension.
        if (!isTest && customByMarker.isEmpty()) return FileTestActions(testFile = false, plans = emptyList())
        for (dir in project.upwards(ProjectFiles.parent(file))) {
            // At the root `dir` is empty, so the path stays as given; below it, `{file}` is
            // replaced with the path relative to the anchoring directory.
            val rel = if (dir.isEmpty()) file else file.removePrefix("$dir/")
            val cwd = ProjectFiles.cwd(dir)
            // 1. A Run profile owns the file's kind at the nearest level that declares
            //    one — it outranks the toolchains' own test commands.
            customByMarker[project.root.resolve(dir)].orEmpty().takeIf { it.isNotEmpty() }?.let { custom ->
                val plans = custom.map { plan(it, cwd, file, rel) }
                // A Run profile always marks the file as a test file, even when the name matches
                // no test pattern.
                return FileTestActions(testFile = true, plans = plans)
            }
            // 2. Else this directory's test build owners and marker manifests.
            val owners = tools.testOwners(project, dir, ext)
            val top = marker.mapNotNull { (manifest, profile) ->
                val at = ProjectFiles.join(dir, manifest)
                if (project.exists(at)) plan(profile.copy(cwd = cwd), at, file, rel) else null
            }
            if (owners.isEmpty() && top.isEmpty()) continue
            // A non-test file is only runnable through a Run profile, so the first level with
            // build owners or manifests ends the walk with no plans rather than letting a parent
            // directory's profile apply.
            if (!isTest) return FileTestActions(testFile = false, plans = emptyList())
            val declared = owners.flatMap { (tools, owner) ->
                tools.fileTests(owner, project, file).map { command ->
                    val framework = frameworks.of(command)
                    val scope = scope(command)
                    FileTestPlan(scope = scope, owner = owner, profile = UnitTestProfile(
                        name = "${framework?.label ?: tools.label} · $file",
                        args = command.args,
                        cwd = command.cwd,
                        toolchain = command.toolchain,
                        runScope = scope,
                        sourceFile = file,
                    ))
                }
            }
            // Merges toolchain plans with marker-manifest plans and drops any whose cwd and args
            // match an earlier one, so the toolchain's plan is kept when both yield the same
            // command.
            return FileTestActions(testFile = true, plans = (declared + top).distinctBy { it.profile.cwd to it.profile.args })
        }
        // Nothing runnable was found at any level, so only the test-file verdict is reported.
        return FileTestActions(testFile = isTest, plans = emptyList())
    }

    // The custom profile's own file-targeted runs.
    private fun plan(profile: UnitTestProfile, owner: String, file: String, relFrom: String): FileTestPlan {
        // For example, file_args ["--run", "{file}"] with relFrom "src/a.test.ts" become ["--run",
        // "src/a.test.ts"].
        val args = profile.fileArgs.map { it.replace("{file}", relFrom) }
        // A profile whose file_args never mention `{file}` still gets its file_args appended, but
        // it runs as "suite".
        val scope = if (profile.fileArgs.any { "{file}" in it }) "file" else "suite"
        return FileTestPlan(scope = scope, owner = owner, profile = profile.copy(
            name = "${profile.name} · $file",
            args = profile.args + args,
            fileArgs = emptyList(),
            fileExtensions = emptyList(),
            runScope = scope,
            sourceFile = file,
        ))
    }

    // Does this command run only the file, a class-matched subset, or the whole suite?
    private fun scope(command: TestCommand): String = when (command.toolchain) {
        "node" -> if (command.args.takeLast(2) == listOf("run", "test")) "suite" else "file"
        "gradle", "maven" -> "matching classes" // a coarse per-class filter
        "cargo" -> if ("--test" in command.args) "test target" else "suite"
        "go" -> "package"
        "swift" -> if ("--filter" in command.args) "matching suites" else "suite"
        else -> "file"
    }
}
