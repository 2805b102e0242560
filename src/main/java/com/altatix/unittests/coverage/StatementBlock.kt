/*
 * Immutable value holding a block's first and last bounds, statement total and Long count.
 */
package com.altatix.unittests.coverage

data class StatementBlock(
    val first: Int,
    val last: Int,
    val statements: Int,
    val count: Long,
)
