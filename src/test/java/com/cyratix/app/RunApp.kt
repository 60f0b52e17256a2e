/*
 * Launches MainActivity, optionally from a deep link, and runs each line of the calls file through
 * DartSide. For each call it waits for the reply, any player the call opened and any threads it
 * started, then prints the reply and the pushes. At the end it prints the active notifications and
 * every other activity the app started. When a call starts TvPlayerActivity for a result,
 * playUntilBack plays Android's part so the pending reply can complete. toKotlin turns the JSON
 * arguments into plain maps and lists before they are sent.
 */
package com.cyratix.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start example: launches MainActivity as Android does, then plays the Dart side with the
 * calls in the file named by -Dcalls, one `<channel> <method> [JSON arguments]` a line.
 * Run it with `mvn -q test -Dtest=RunApp -Dcalls=example-calls.txt [-Dlink=nexom://movie/ID]`.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {

    @Test
    fun run() {
        val link = System.getProperty("link")
        // Without -Dlink the app starts as from the launcher; with it, the link arrives as
        // ACTION_VIEW data.
        val launch = if (link.isNullOrEmpty()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val dart = DartSide(activity)

        // -Dcalls must be set. Blank lines and lines starting with # are skipped.
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            // The limit of 3 keeps JSON that contains spaces whole: screen keepScreenOn
            // {"enabled": false} splits into screen, keepScreenOn and the whole JSON text.
            val parts = line.split(Regex("\\s+"), limit = 3)
            // The third part must be a JSON object. A line with only a channel and a method sends
            // null arguments.
            val arguments = parts.getOrNull(2)?.let { toKotlin(JSONObject(it)) as Map<*, *> }
            // Snapshot of the live threads before the call, so threads the call starts can be told
            // apart later.
            val threads = Thread.getAllStackTraces().keys
            @Suppress("UNCHECKED_CAST")
            val reply = dart.send(parts[0], parts[1], arguments as Map<String, Any?>?)
            // Also stops once a startActivityForResult is pending, because a player call answers
            // only after its result comes back.
            idleUntil { reply.done || shadowOf(activity).peekNextStartedActivityForResult() != null }
            while (true) {
                // Each request is taken off the queue. Requests for any other activity are dropped
                // without a result.
                val request = shadowOf(activity).nextStartedActivityForResult ?: break
                if (request.intent.component?.className == TvPlayerActivity::class.java.name) {
                    playUntilBack(activity, request.intent)
                }
            }
            // Waits for the threads the call started, such as a notification's or a share's.
            idleUntil { reply.done && Thread.getAllStackTraces().keys.none { it !in threads && !it.isDaemon && it.isAlive } }
            // "no reply" means nothing answered within the 20 s of idleUntil.
            println("${parts[0]} ${parts[1]} -> ${if (reply.done) reply.value else "no reply"}")
            dart.pushes.forEach { (method, value) -> println("dart <- $method $value") }
            dart.pushes.clear()
        }

        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (posted in shadowOf(notificationManager).activeNotifications) {
            val extras = posted.notification.extras
            println("notification ${posted.id}: ${extras.getString(Notification.EXTRA_TITLE)} / ${extras.getString(Notification.EXTRA_TEXT)}" +
                " actions=${posted.notification.actions?.map { it.title }} style=${extras.getString(Notification.EXTRA_TEMPLATE)}")
        }
        // Robolectric hands the started intents out newest first.
        generateSequence { shadowOf(activity).nextStartedActivity }.toList().asReversed().forEach { println("started ${describe(it)}") }
    }

    /** Android's part for the TV player: start it, let its video prepare, press back, return its result. */
    private fun playUntilBack(activity: MainActivity, request: Intent) {
        // Builds the player from the very intent MainActivity asked for, so its extras are the
        // ones the app chose.
        val player = Robolectric.buildActivity(TvPlayerActivity::class.java, request).setup().get()
        // Firing prepared with a null player applies any start position the intent carried.
        shadowOf(videoOf(player)).onPreparedListener.onPrepared(null)
        // Back goes through finishWithResult(false), so the result reports the position with
        // completed false.
        @Suppress("DEPRECATION")
        player.onBackPressed()
        // Hands the code and data to MainActivity as the answer to this request.
        shadowOf(activity).receiveResult(request, shadowOf(player).resultCode, shadowOf(player).resultIntent)
    }

    @Suppress("DEPRECATION")
    private fun describe(intent: Intent): String {
        // A chooser wraps the real intent in EXTRA_INTENT, so describe recurses once per level of
        // wrapping.
        val wrapped = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        return "action=${intent.action} component=${intent.component?.shortClassName} type=${intent.type} package=${intent.`package`}" +
            " text=${intent.getStringExtra(Intent.EXTRA_TEXT)} stream=${intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)}" +
            (wrapped?.let { " wrapping [${describe(it)}]" } ?: "")
    }

    /**
     * Objects become maps and arrays become lists, recursively. JSONObject.NULL becomes null, and
     * other values stay as org.json parsed them.
     */
    private fun toKotlin(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toKotlin(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { toKotlin(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
