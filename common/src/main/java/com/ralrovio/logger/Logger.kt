/*
 * Writes each call as one stderr line, "level/tag: text". The text is the message, or the
 * throwable when the message lambda returns null, and a given throwable's stack trace follows.
 */
package com.ralrovio.logger

class Logger(private val tag: String) {
    fun d(throwable: Throwable? = null, message: () -> String? = { null }) = log("D", throwable, message)

    fun i(throwable: Throwable? = null, message: () -> String? = { null }) = log("I", throwable, message)

    fun w(throwable: Throwable? = null, message: () -> String? = { null }) = log("W", throwable, message)

    fun e(throwable: Throwable? = null, message: () -> String? = { null }) = log("E", throwable, message)

    private fun log(level: String, throwable: Throwable?, message: () -> String?) {
        System.err.println("$level/$tag: ${message() ?: throwable}")
        throwable?.printStackTrace()
    }
}
