package com.altatix.unittests

/**
 * First and last bound a line range within file; the code here never checks that first <= last.
 */
data class TestSource(
  val file: String,
  val version: String,
  val first: Int,
  val last: Int
)
