/*
 * Finds the test cases and suites a parsed file declares by walking tree-sitter's named children,
 * with one walker per language chosen in `of`. Each walker passes the enclosing suite names down
 * as `owners` and returns `DeclaredTest` records in source order, with each suite placed before
 * what it holds. Python, Java, Kotlin and Rust keep a class or module only through `suite`, so one
 * with no tests is dropped unless it names itself a test. The script walker emits every suite call
 * even when it is empty, and Go's tests have no owners.
 */
package com.altatix.testindexer

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxTree
import org.treesitter.TSNode

/** The shapes tests take in each language: which declarations are cases, and which are suites. */
object TestShapes {
    private val JVM_TESTS = setOf("Test", "ParameterizedTest", "RepeatedTest", "TestFactory", "TestTemplate")
    /**
     * Matched against the root name that `callee` returns, so `describe.each(table)(...)` counts
     * as a suite and `it.only(...)` as a test.
     */
    private val JS_SUITES = setOf("describe", "suite")
    private val JS_TESTS = setOf("it", "test")

    fun reads(language: Language): Boolean = true

    /** The tests and suites [tree] declares, in source order. */
    fun of(language: Language, tree: SyntaxTree): List<DeclaredTest> {
        val shapes = Shapes(tree)
        return when (language) {
            Language.PYTHON -> shapes.python(tree.root, emptyList())
            Language.JAVA -> shapes.java(tree.root, emptyList())
            Language.KOTLIN -> shapes.kotlin(tree.root, emptyList())
            // Only files named `*_test.go` are walked; Go functions elsewhere yield nothing.
            Language.GO -> if (tree.file.endsWith("_test.go")) shapes.go(tree.root) else emptyList()
            Language.RUST -> shapes.rust(tree.root, emptyList())
            Language.JAVASCRIPT, Language.TYPESCRIPT -> shapes.script(tree.root, emptyList())
        }
    }

    /**
     * Holds the tree so that every walker can read node text; a new one is made for each `of`
     * call.
     */
    private class Shapes(private val tree: SyntaxTree) {
        /**
         * Named children only, so punctuation and anonymous tokens never reach the walkers.
         */
        fun children(node: TSNode) = (0 until node.namedChildCount).map(node::getNamedChild)

        /**
         * A missing field comes back as a null node, which gives "" instead of reading offsets, so
         * a class without a name field is named "".
         */
        fun text(node: TSNode?) = node?.takeUnless { it.isNull }?.let(tree::text).orEmpty()

        fun declared(name: String, owners: List<String>, kind: TestKind, node: TSNode) =
            DeclaredTest(name, owners, kind, node.startPoint.row + 1, node.endPoint.row + 1)

        // A suite stands before what it holds, and only when it holds a test or names itself one.
        fun suite(name: String, owners: List<String>, node: TSNode, inside: List<DeclaredTest>, named: Boolean = false) =
            if (inside.isEmpty() && !named) emptyList() else listOf(declared(name, owners, TestKind.SUITE, node)) + inside

        /**
         * Python: a decorated definition is unwrapped to the function or class under it; a
         * function counts when its name starts with "test", and a class recurses into its body
         * with its own name added to the owners.
         */
        fun python(node: TSNode, owners: List<String>): List<DeclaredTest> = children(node).flatMap { child ->
            val definition = if (child.type == "decorated_definition") child.getChildByFieldName("definition") else child
            val name = text(definition.getChildByFieldName("name"))
            when (definition.type) {
                "function_definition" -> if (name.startsWith("test")) listOf(declared(name, owners, TestKind.TEST, definition)) else emptyList()
                "class_definition" -> {
                    val inside = python(definition.getChildByFieldName("body"), owners + name)
                    // For example `class Checks(unittest.TestCase)` is kept even with no test
                    // methods, because its superclasses text contains "TestCase".
                    val named = name.startsWith("Test") || "TestCase" in text(definition.getChildByFieldName("superclasses"))
                    suite(name, owners, definition, inside, named)
                }
                else -> emptyList()
            }
        }

        /**
         * Java: classes, records and enums become suites only when something inside them is a
         * test, and nested types add their names to the owners.
         */
        fun java(node: TSNode, owners: List<String>): List<DeclaredTest> = children(node).flatMap { child ->
            val name = text(child.getChildByFieldName("name"))
            when (child.type) {
                "class_declaration", "record_declaration", "enum_declaration" ->
                    suite(name, owners, child, java(child.getChildByFieldName("body"), owners + name))
                "method_declaration" -> if (annotated(child)) listOf(declared(name, owners, TestKind.TEST, child)) else emptyList()
                else -> emptyList()
            }
        }

        /**
         * Names come from the first `type_identifier` or `simple_identifier` child rather than a
         * name field; a declaration without a `class_body` has nothing inside it, so it is
         * dropped.
         */
        fun kotlin(node: TSNode, owners: List<String>): List<DeclaredTest> = children(node).flatMap { child ->
            when (child.type) {
                "class_declaration", "object_declaration" -> {
                    val name = text(children(child).firstOrNull { it.type == "type_identifier" })
                    val body = children(child).firstOrNull { it.type == "class_body" }
                    suite(name, owners, child, body?.let { kotlin(it, owners + name) }.orEmpty())
                }
                "function_declaration" -> {
                    // Backticks are stripped, so ``fun `adds two`()`` is named "adds two".
                    val name = text(children(child).firstOrNull { it.type == "simple_identifier" }).removeSurrounding("`")
                    if (annotated(child)) listOf(declared(name, owners, TestKind.TEST, child)) else emptyList()
                }
                else -> emptyList()
            }
        }

        // Whether a JVM declaration's modifiers carry a test annotation, by its last name part.
        fun annotated(declaration: TSNode): Boolean {
            // A declaration without a modifiers node carries no annotations at all.
            val modifiers = children(declaration).firstOrNull { it.type == "modifiers" } ?: return false
            // The name is the `name` field, else a `user_type` child, else the first child of a
            // `constructor_invocation`; only nodes whose type ends in "annotation" count.
            return children(modifiers).any { annotation ->
                val name = annotation.getChildByFieldName("name").takeUnless { it.isNull }
                    ?: children(annotation).firstOrNull { it.type == "user_type" }
                    ?: children(annotation).firstOrNull { it.type == "constructor_invocation" }?.let { children(it).firstOrNull() }
                annotation.type.endsWith("annotation") && text(name).substringAfterLast('.') in JVM_TESTS
            }
        }

        /**
         * Go: only top-level function declarations are checked; a function is a test when it has a
         * TestXxx name and its parameters end in `*testing.T)`.
         */
        fun go(node: TSNode): List<DeclaredTest> = children(node).filter { it.type == "function_declaration" }.mapNotNull { function ->
            val name = text(function.getChildByFieldName("name"))
            // Spaces are removed, so `(t *testing.T)` and `(t * testing.T)` both end in
            // "*testing.T)".
            val takesT = text(function.getChildByFieldName("parameters")).replace(" ", "").endsWith("*testing.T)")
            // TestXxx: what follows "Test" does not start with a lower-case letter.
            val test = name.startsWith("Test") && name.getOrNull(4)?.isLowerCase() != true
            if (test && takesT) declared(name, emptyList(), TestKind.TEST, function) else null
        }

        /**
         * Rust: consecutive attribute items build up a pending list, which applies to the item
         * that comes next.
         */
        fun rust(node: TSNode, owners: List<String>): List<DeclaredTest> {
            val found = mutableListOf<DeclaredTest>()
            var attributes = mutableListOf<String>()
            for (child in children(node)) {
                when (child.type) {
                    "attribute_item" -> attributes += text(children(child).firstOrNull()?.let { children(it).firstOrNull() })
                    "line_comment", "block_comment" -> continue
                    "function_item" -> if (attributes.any { it == "test" || it.endsWith("::test") }) {
                        found += declared(text(child.getChildByFieldName("name")), owners, TestKind.TEST, child)
                    }
                    "mod_item" -> child.getChildByFieldName("body").takeUnless { it.isNull }?.let { body ->
                        val name = text(child.getChildByFieldName("name"))
                        found += suite(name, owners, child, rust(body, owners + name))
                    }
                }
                // Any other item clears the pending attributes, so `#[test]` applies only to the
                // item directly after it.
                if (child.type != "attribute_item") attributes = mutableListOf()
            }
            return found
        }

        /**
         * JS/TS: a call with a suite or test callee and a string or template title becomes a
         * declaration; anything else is searched recursively, so calls nested inside other code
         * are still found.
         */
        fun script(node: TSNode, owners: List<String>): List<DeclaredTest> = children(node).flatMap { child ->
            val call = if (child.type == "call_expression") callee(child.getChildByFieldName("function")) else null
            // Arguments are read only when the callee was resolved, so other calls never produce a
            // title.
            val arguments = child.getChildByFieldName("arguments").takeUnless { call == null || it.isNull }
            val title = arguments?.let { children(it).firstOrNull() }?.takeIf { it.type == "string" || it.type == "template_string" }
            // Drops the first and last characters, the quotes or backticks, so `'adds'` becomes
            // "adds".
            val name = text(title).drop(1).dropLast(1)
            when {
                // The suite's callback lies inside its arguments, so recursing into them finds the
                // nested cases with this suite added to the owners.
                title != null && call in JS_SUITES ->
                    listOf(declared(name, owners, TestKind.SUITE, child)) + script(arguments, owners + name)
                title != null && call in JS_TESTS -> listOf(declared(name, owners, TestKind.TEST, child))
                else -> script(child, owners)
            }
        }

        // `describe`, `it.only`, `test.each(table)`: the name the call starts from; Deno's own
        // `Deno.test` starts from its test call.
        fun callee(function: TSNode): String = when (function.type) {
            "identifier" -> text(function)
            "member_expression" -> if (text(function) == "Deno.test") "test" else callee(function.getChildByFieldName("object"))
            "call_expression" -> callee(function.getChildByFieldName("function"))
            else -> ""
        }
    }
}
