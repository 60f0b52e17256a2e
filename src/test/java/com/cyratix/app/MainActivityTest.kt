package com.cyratix.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.view.WindowManager
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance of the test class for each test, so every test gets its own
     * activity, DartSide and notification state.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = DartSide(activity)
    private val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /** Serves a small PNG cover at /cover.png on 127.0.0.1 and returns the server's base URL. */
    private fun coverServer(): String {
        // An 8 by 6 all-black RGB image, encoded as PNG in memory.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/cover.png") { exchange ->
            exchange.sendResponseHeaders(200, png.size.toLong())
            // Closing the body with use ends the exchange, so the client sees the full image.
            exchange.responseBody.use { it.write(png) }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    /**
     * Waits until at least count notifications are posted and then returns all of them. On timeout
     * it returns fewer, so the caller's indexing fails rather than this helper.
     */
    private fun postedNotifications(count: Int): List<Notification> {
        idleUntil { shadowOf(notificationManager).allNotifications.size >= count }
        return shadowOf(notificationManager).allNotifications
    }

    private fun startedActivity(): Intent {
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so the first non-null intent is kept
        // in started before the wait ends.
        idleUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    /**
     * Expects false with a touchscreen in normal UI mode, true in television mode, and true in
     * normal mode once the touchscreen feature is gone.
     */
    @Test
    fun isTvDeviceReadsUiModeAndFeatures() {
        val packageManager = shadowOf(activity.packageManager)
        val uiModeManager = shadowOf(activity.getSystemService(Context.UI_MODE_SERVICE) as android.app.UiModeManager)
        packageManager.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        assertEquals(false, dart.call("device_info", "isTvDevice"))

        uiModeManager.setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals(true, dart.call("device_info", "isTvDevice"))

        uiModeManager.setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL)
        packageManager.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
        assertEquals(true, dart.call("device_info", "isTvDevice"))
    }

    @Test
    fun keepScreenOnSetsAndClearsTheWindowFlag() {
        // With no arguments the flag is expected to be set; with enabled false it is expected to
        // be cleared. Both calls answer true.
        assertEquals(true, dart.call("screen", "keepScreenOn"))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(true, dart.call("screen", "keepScreenOn", mapOf("enabled" to false)))
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun initCreatesTheChannelAndPermissionIsAskedUntilGranted() {
        // init is expected to create a high-importance channel with vibration, lights and a sound,
        // and to ask for POST_NOTIFICATIONS.
        assertEquals(true, dart.call("system_notifications", "init"))
        val channel = notificationManager.getNotificationChannel("nexom_alerts_channel_v1")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertTrue(channel.shouldVibrate() && channel.shouldShowLights() && channel.sound != null)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        // requestPermission answers false until the application is granted the permission, then
        // true.
        assertEquals(false, dart.call("system_notifications", "requestPermission"))
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, dart.call("system_notifications", "requestPermission"))
    }

    @Test
    fun showNotificationPostsBigTextOrBigPictureAndDropsRepeats() {
        val args = mapOf("title" to "Mpya", "body" to "Filamu mpya", "id" to 7, "movieId" to "m42")
        assertEquals(true, dart.call("system_notifications", "showNotification", args))
        val notification = postedNotifications(1)[0]
        assertEquals("nexom_alerts_channel_v1", notification.channelId)
        assertEquals(R.drawable.ic_stat_notify, notification.smallIcon.resId)
        assertEquals("Mpya", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Filamu mpya", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_WHEN))
        assertEquals(Notification.BigTextStyle::class.java.name, notification.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals("🎬 Fungua Filamu", notification.actions.single().title)

        // This call differs from args only in its id. Only two notifications may exist at the end,
        // so the test expects a repeat to be recognised by its content and dropped, whatever its
        // id.
        dart.call("system_notifications", "showNotification", args + ("id" to 9))
        val withCover = mapOf("title" to "Cover", "body" to "Picha", "id" to 8, "targetRoute" to "/community/1",
            "imageUrl" to coverServer() + "/cover.png")
        dart.call("system_notifications", "showNotification", withCover)
        // Waits for the cover download. single then picks the notification titled Cover out of the
        // two posted.
        val pictured = postedNotifications(2).single { it.extras.getString(Notification.EXTRA_TITLE) == "Cover" }
        assertEquals(Notification.BigPictureStyle::class.java.name, pictured.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals("💬 Fungua Community", pictured.actions.single().title)
        // Gives a late duplicate time to appear before the final count.
        Thread.sleep(200)
        assertEquals(2, shadowOf(notificationManager).allNotifications.size)
    }

    @Test
    fun openingHandsTheMovieOrRouteOutOnce() {
        dart.call("system_notifications", "showNotification", mapOf("title" to "T", "body" to "B", "id" to 3, "movieId" to "m7"))
        // savedIntent is the Intent inside the notification's PendingIntent. newIntent hands it to
        // the running activity as a tap would.
        val tap = shadowOf(postedNotifications(1)[0].contentIntent).savedIntent
        controller.newIntent(tap)
        // Exactly one push is expected, carrying the movie id.
        assertEquals(listOf("onMovieNotificationOpened" to "m7"), dart.pushes)
        assertEquals("m7", dart.call("system_notifications", "getPendingMovieId"))
        // The pending id is handed out once; a second read answers null.
        assertNull(dart.call("system_notifications", "getPendingMovieId"))

        // A targetRoute extra is expected to push onRouteNotificationOpened and to be readable
        // once, just like the movie id.
        controller.newIntent(Intent(activity, MainActivity::class.java).putExtra("targetRoute", "/community"))
        assertEquals("onRouteNotificationOpened" to "/community", dart.pushes.last())
        assertEquals("/community", dart.call("system_notifications", "getPendingTargetRoute"))
        assertNull(dart.call("system_notifications", "getPendingTargetRoute"))

        // Five deep-link shapes, each launched as ACTION_VIEW on a fresh activity, must all yield
        // a1 as the pending movie id.
        val links = listOf("nexom://movie/a1", "nexom://a1", "https://nexom.app/share?movie=a1",
            "https://nexom.app/movie/a1/x", "https://nexom.app/m/a1")
        for (link in links) {
            val launched = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
            // The link is the assertion message, so a failure names the shape that broke.
            assertEquals(link, "a1", DartSide(launched).call("system_notifications", "getPendingMovieId"))
        }
    }

    @Test
    fun saveVideoToGalleryCopiesTheBytes() {
        // 3000 bytes whose values count 0 to 255 and wrap, since toByte keeps the low 8 bits.
        val source = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        // A title containing /, : and ? is still expected to save. The answer is a content URI
        // whose bytes must match the source file.
        val uri = dart.call("media_store", "saveVideoToGallery", mapOf("filePath" to source.path, "title" to "A/B: C?")) as String
        val saved = activity.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }
        assertArrayEquals(source.readBytes(), saved)

        // An empty filePath is expected to give INVALID_ARGS. A file that does not exist is
        // expected to give an error starting with SAVE_FAILED.
        assertEquals("error INVALID_ARGS: filePath is required", dart.call("media_store", "saveVideoToGallery", mapOf("filePath" to "")))
        val missing = dart.call("media_store", "saveVideoToGallery", mapOf("filePath" to "/no/such.mp4")) as String
        assertTrue(missing, missing.startsWith("error SAVE_FAILED"))
    }

    @Test
    fun scanFileQueuesThePath() {
        assertEquals(true, dart.call("media_store", "scanFile", mapOf("filePath" to "/sdcard/Movies/a.mp4")))
        // The shadow records every path passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Movies/a.mp4"))
        assertEquals("error INVALID_ARGS: filePath is required", dart.call("media_store", "scanFile", mapOf("filePath" to "")))
    }

    @Test
    fun shareMovieWithCoverSharesTheStoredImage() {
        val base = coverServer()
        // Expects a chooser wrapping an image/jpeg share that carries the text, with a stream URI
        // that opens to non-empty bytes.
        dart.call("media_store", "shareMovieWithCover", mapOf("imageUrl" to "$base/cover.png", "text" to "Tazama"))
        val chooser = startedActivity()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", share.type)
        assertEquals("Tazama", share.getStringExtra(Intent.EXTRA_TEXT))
        @Suppress("DEPRECATION")
        val image = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(activity.contentResolver.openInputStream(image)!!.use { it.readBytes() }.isNotEmpty())

        // Installing this package makes it look available. The second call asks for that package
        // only, with an image URL the server does not serve (404). The test expects a direct
        // text/plain intent to that package, with no chooser.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        dart.call("media_store", "shareMovieWithCover", mapOf("imageUrl" to "$base/missing.png", "text" to "Tazama", "whatsappOnly" to true))
        val direct = startedActivity()
        assertEquals("com.whatsapp", direct.`package`)
        assertEquals("text/plain", direct.type)
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        // An unknown method on every channel, tv_player included, is expected to answer
        // notImplemented.
        for (channel in listOf("device_info", "screen", "system_notifications", "media_store", "tv_player")) {
            assertEquals("notImplemented", dart.call(channel, "nothing"))
        }
    }
}
