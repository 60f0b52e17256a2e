/*
 * Test helper that acts as the Dart side of MainActivity's method channels. It sends calls into
 * the engine's messenger, records every push the app makes back, and idles Robolectric's main
 * looper until an answer comes. send returns a Reply at once, while call waits on that Reply
 * through idleUntil. idleUntil also gives background threads time to reply.
 */
package com.cyratix.app

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side of the app: sends calls to MainActivity's channels and hears its pushes. */
class DartSide(activity: MainActivity) {
    /**
     * The activity must already be created, since the engine is made in onCreate.
     */
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /** The app's pushes to Dart, as (method, argument). */
    val pushes = mutableListOf<Pair<String, Any?>>()

    init {
        // The channel name is dropped, so pushes from all channels land in one list, in the order
        // they were made.
        messenger.dartListener = { _, method, arguments -> pushes.add(method to arguments) }
    }

    class Reply : MethodChannel.Result {
        /**
         * Volatile because a background thread may answer while the test thread polls. value is
         * written before done, so it is visible once done reads true.
         */
        @Volatile var done = false
        var value: Any? = null

        override fun success(result: Any?) {
            value = result
            done = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            // Errors become strings such as "error INVALID_ARGS: filePath is required", which the
            // tests compare directly.
            value = "error $errorCode: $errorMessage"
            done = true
        }

        override fun notImplemented() {
            value = "notImplemented"
            done = true
        }
    }

    /** Sends a call to `com.cyratix.app/<channel>` and returns its Reply, answered or not yet. */
    fun send(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        val reply = Reply()
        messenger.send("com.cyratix.app/$channel", MethodCall(method, arguments), reply)
        return reply
    }

    /** Sends a call and waits for its answer. */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Any? {
        val reply = send(channel, method, arguments)
        // Throws IllegalStateException when no answer came within 20 s.
        check(idleUntil { reply.done }) { "$channel $method was not answered" }
        return reply.value
    }
}

/** Runs the main looper, while background threads work, until [done] or 20 s have passed. */
fun idleUntil(done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 20_000
    // Each pass runs the tasks posted to the main looper, then sleeps 10 ms so other threads can
    // progress. At the deadline it returns false instead of throwing.
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.currentTimeMillis() > deadline) return false
        Thread.sleep(10)
    }
}
