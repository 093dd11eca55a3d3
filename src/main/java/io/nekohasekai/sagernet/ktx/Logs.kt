/*
 * Every message goes to Android's log under the tag "App".
 */
package io.nekohasekai.sagernet.ktx

import android.util.Log

object Logs {
    private const val TAG = "App"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun w(t: Throwable) {
        Log.w(TAG, t)
    }

    fun e(message: String, t: Throwable? = null) {
        Log.e(TAG, message, t)
    }

    fun e(t: Throwable) {
        // When an exception has no message, its class name stands in.
        Log.e(TAG, t.message ?: t.javaClass.simpleName, t)
    }
}
