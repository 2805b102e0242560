/*
 * One scan result: its kind, relative file, 1-based line, evidence text and advice.
 */
package com.altatix.unittests

data class TestHealthFinding(
  val kind: String,
  val file: String,
  val line: Int,
  val evidence: String,
  val reason: String
)
