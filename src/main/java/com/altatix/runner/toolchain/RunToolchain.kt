package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles

/** A build tool or runner that can run a project's tests, found by its manifest files. */
interface RunToolchain {
    /** The id a [TestCommand] carries. */
    val id: String
    /**
     * Each toolchain here sets it to the command or tool its tests run with, such as "cargo test".
     */
    val label: String

    /** The file names that mark a project of this toolchain. */
    val manifests: Set<String>

    /** The source file extensions its tests are written in. */
    val kinds: Set<String>

    /** The commands that run every test of the project whose [manifest] this is. */
    fun tests(project: ProjectFiles, manifest: String, testFiles: List<String>): List<TestCommand>

    /** Commands for the test files that no manifest of this toolchain owns; most toolchains need a manifest. */
    fun unowned(project: ProjectFiles, testFiles: List<String>): List<TestCommand> = emptyList()

    /** The commands that run the tests of one [file], owned by the manifest [owner]. */
    fun fileTests(owner: String, project: ProjectFiles, file: String): List<TestCommand>
}
