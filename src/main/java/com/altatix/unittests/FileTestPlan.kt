package com.altatix.unittests

/**
 * One runnable test action for a source file: an ad-hoc [profile] (target already
 * substituted) and the build [owner] it belongs to. [scope] says how tightly the
 * command targets the file: `file` — runs just this file; `matching classes` — a
 * coarse per-class filter; `suite` — runs the whole suite (also for custom profiles
 * whose file_args don't mention `{file}`).
 */
data class FileTestPlan(val scope: String, val owner: String, val profile: UnitTestProfile)
