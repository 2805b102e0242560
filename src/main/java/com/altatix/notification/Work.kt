package com.altatix.notification

/** A piece of work the user is told about. */
data class Work(val id: String, val title: String, val detail: String)
