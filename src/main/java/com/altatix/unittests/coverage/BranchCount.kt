package com.altatix.unittests.coverage

/** Raw branch counts: branches hit and branches in total. */
data class BranchCount(val hit: Int, val total: Int)
