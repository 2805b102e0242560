package com.altatix.process

/** One line a process printed, standard error merged into standard output. */
data class ProcessLine(val text: String)
