package com.altatix.runner.toolchain

/** A test command of one toolchain; [cwd] is relative to the project's root ("." for the root). */
data class TestCommand(val toolchain: String, val cwd: String, val args: List<String>) {
    /** The command line shown to the user: an arg holding a space or a quote is quoted. */
    val line: String
        get() = args.joinToString(" ") { arg ->
            if (arg.isEmpty() || arg.any { it.isWhitespace() || it == '"' || it == '\'' }) {
                "'" + arg.replace("'", "'\\''") + "'"
            } else {
                // Other args are shown as they are, so a "$" or ";" is left unquoted.
                arg
            }
        }

    /** A root-relative [file] as the runner sees it, from the command's own directory; null outside it. */
    fun local(file: String): String? =
        if (cwd == "." || cwd.isEmpty()) file else file.removePrefix("$cwd/").takeIf { it != file }
}
