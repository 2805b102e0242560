/*
 * Functional interface, so a lambda can map one path to coverage.
 */
package com.altatix.unittests.coverage

import java.nio.file.Path

fun interface CoverageReader { fun read(file: Path): List<FileCoverage> }
