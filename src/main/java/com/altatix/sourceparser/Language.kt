/*
 * Maps a file to a language with a grammar, first by its extension and otherwise by the shebang on
 * its first line. Each entry pairs its extensions with a grammar constructor reference, so a
 * grammar object is built only when grammar is called.
 */
package com.altatix.sourceparser

import org.treesitter.TSLanguage
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRust
import org.treesitter.TreeSitterTypescript

/** The languages the source parser has a grammar for. */
enum class Language(private val extensions: Set<String>, internal val grammar: () -> TSLanguage) {
    PYTHON(setOf("py"), ::TreeSitterPython),
    JAVA(setOf("java"), ::TreeSitterJava),
    KOTLIN(setOf("kt", "kts"), ::TreeSitterKotlin),
    GO(setOf("go"), ::TreeSitterGo),
    RUST(setOf("rs"), ::TreeSitterRust),
    JAVASCRIPT(setOf("js", "jsx", "mjs", "cjs"), ::TreeSitterJavascript),
    TYPESCRIPT(setOf("ts", "mts", "cts"), ::TreeSitterTypescript),
    ;

    companion object {
        /** The language of [path] by its extension; a file with none known is told by the shebang [head] gives. */
        fun forFile(path: String, head: () -> String): Language? {
            // Only the last path segment is read, so a dot in a folder name such as "v1.2/run" is
            // not taken as an extension.
            val name = path.substringAfterLast('/')
            if ('.' in name) {
                // The extension is taken after the last dot and lowercased, so "x.test.TS" gives
                // "ts".
                val ext = name.substringAfterLast('.').lowercase()
                // An unknown extension does not stop the search; the file is still checked for a
                // shebang.
                entries.firstOrNull { ext in it.extensions }?.let { return it }
            }
            // head is called only when the extension gives no answer. Empty text yields "", which
            // has no shebang.
            val first = head().lineSequence().firstOrNull().orEmpty()
            if (!first.startsWith("#!")) return null
            // This is a substring check with python tested first. "#!/usr/bin/env python3" gives
            // PYTHON, "#!/usr/bin/env node" gives JAVASCRIPT, and any other interpreter gives
            // null.
            return when {
                "python" in first -> PYTHON
                "node" in first -> JAVASCRIPT
                else -> null
            }
        }
    }
}
