package com.altatix.sourceparser

import org.treesitter.TSParser

/** Parses source files with tree-sitter. */
object SourceParser {
    /** What a parse found beside its tree: the package the file declares, if any. */
    data class Parsed(val pkg: String?)

    /**
     * Parses [text] with the grammar of [language] and hands the tree to [each]; a parse that passes
     * the [ParseLimit] hands nothing.
     */
    fun parse(file: String, language: Language, text: String, each: (Language, SyntaxTree) -> Unit): Parsed {
        val parser = TSParser()
        parser.setLanguage(language.grammar())
        ParseLimit.micros()?.let(parser::setTimeoutMicros)
        /**
         * Tree-sitter's node offsets count bytes of the UTF-8 text, so node text is cut from these
         * bytes and not from the String's char indices.
         */
        val bytes = text.toByteArray()
        /**
         * A null tree means the parse stopped at the limit; the callback is then never called and
         * no package is reported.
         */
        val tree = parser.parseString(null, text) ?: return Parsed(null)
        val syntax = SyntaxTree(file, tree.rootNode, bytes)
        each(language, syntax)
        return Parsed(pkg(language, syntax))
    }

    // Java's and Kotlin's package, or the Go package's name.
    private fun pkg(language: Language, tree: SyntaxTree): String? {
        val root = tree.root
        for (i in 0 until root.namedChildCount) {
            val node = root.getNamedChild(i)
            when {
                // "package a.b;" gives "a.b"; Kotlin's header may lack the semicolon, and Go's
                // "package main" gives "main".
                language == Language.JAVA && node.type == "package_declaration" ->
                    return tree.text(node).removePrefix("package").substringBefore(';').trim()
                language == Language.KOTLIN && node.type == "package_header" ->
                    return tree.text(node).removePrefix("package").trim().removeSuffix(";")
                language == Language.GO && node.type == "package_clause" ->
                    return tree.text(node).removePrefix("package").trim()
            }
        }
        return null
    }
}
