/*
 * Describes a test launch: its name, source, arguments and a scope that defaults to "test".
 */
package com.altatix.unittests

data class TestLaunch(
  val name: String,
  val source: TestSource,
  val args: List<String>,
  val scope: String = "test"
)
