package com.altatix.testindexer

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxTree

object TestShapes {
    fun reads(language: Language) = true
    fun of(language: Language, tree: SyntaxTree): List<DeclaredTest> = emptyList()
}
