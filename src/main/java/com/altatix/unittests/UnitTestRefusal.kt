package com.altatix.unittests

/** A refusal carrying a status code and a message. */
class UnitTestRefusal(val status: Int, override val message: String) : RuntimeException(message)
