package com.altatix.sourceparser

import org.treesitter.TSNode

/** A parsed [file]: its syntax tree's [root] and the text the tree's offsets point into. */
class SyntaxTree(val file: String, val root: TSNode, private val bytes: ByteArray) {
    /** The source text a node spans. */
    fun text(node: TSNode): String = String(bytes, node.startByte, node.endByte - node.startByte)
}
