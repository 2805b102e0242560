/*
 * Bundles launch arguments, a report string and an optional string map.
 */
package com.altatix.unittests.coverage

data class CoverageLaunch(val args: List<String>, val report: String, val files: Map<String, String> = emptyMap())
