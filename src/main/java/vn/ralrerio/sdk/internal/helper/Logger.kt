/*
 * Sends printf-style messages to the Android log under one tag, gated by a fixed level; each
 * method formats its message only after the level check passes.
 */
package vn.ralrerio.sdk.internal.helper

import android.util.Log

internal class Logger {
    /**
     * Order matters: checks compare ordinals, so NONE silences everything.
     */
    enum class LogLevel {
        NONE, INFO, DEBUG, VERBOSE
    }

    val tag: String = "Aiactiv"
    /**
     * At DEBUG, verbose calls are dropped.
     */
    val level: LogLevel = LogLevel.DEBUG

    fun verbose(format: String, vararg args: Any?) {
        if (level.ordinal >= LogLevel.VERBOSE.ordinal) {
            val msg = String.format(format, *args)
            Log.v(tag, msg)
        }
    }

    fun info(format: String, vararg args: Any?) {
        if (level.ordinal >= LogLevel.INFO.ordinal) {
            val msg = String.format(format, *args)
            Log.i(tag, msg)
        }
    }

    fun debug(format: String, vararg args: Any?) {
        if (level.ordinal >= LogLevel.DEBUG.ordinal) {
            val msg = String.format(format, *args)
            Log.d(tag, msg)
        }
    }

    fun error(error: Throwable, format: String, vararg args: Any?) {
        // Errors share the INFO threshold.
        if (level.ordinal >= LogLevel.INFO.ordinal) {
            val msg = String.format(format, *args)
            Log.e(tag, msg, error)
        }
    }
}
