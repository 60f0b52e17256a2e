/*
 * Bridges a Flutter UI to native Android features through five method channels registered when the
 * engine is configured. These cover TV detection, keeping the screen on, system notifications,
 * media-store saving and sharing, and a native TV player. Most handlers reply at once, but the TV
 * player handler stores its result and completes it only when the launched player activity returns
 * through onActivityResult. Notification taps and deep links come back through onCreate or
 * onNewIntent, where handleLaunchIntent parks a movie id or route in fields that Dart drains with
 * the getPending calls, and also pushes them over the notifications channel. Picture downloads for
 * notifications and share covers run on plain background threads, and sharing then switches back
 * to the UI thread to start the intent.
 */
package com.cyratix.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaScannerConnection
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.MediaStore
import android.view.WindowManager

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Single Flutter host activity. All channel state lives in its instance fields, so that state does
 * not survive the activity being recreated.
 */
class MainActivity : FlutterActivity() {
    
    /**
     * Result of the last playMovieOnTv call. It is held open until onActivityResult completes it
     * with the player's final state, then cleared so it is answered only once.
     */
    private var pendingResult: MethodChannel.Result? = null

    companion object {
        private const val DEVICE_INFO_CHANNEL = "com.cyratix.app/device_info"
        private const val SCREEN_CHANNEL = "com.cyratix.app/screen"
        private const val SYSTEM_NOTIFICATIONS_CHANNEL = "com.cyratix.app/system_notifications"
        private const val MEDIA_STORE_CHANNEL = "com.cyratix.app/media_store"
        private const val TV_PLAYER_CHANNEL = "com.cyratix.app/tv_player"

        /**
         * Request code that ties the player launch to the matching branch in onActivityResult.
         */
        private const val TV_PLAYER_REQUEST_CODE = 9021
        /**
         * Channel id used both when the channel is created and when each notification is built. On
         * Android 8 and later a notification posted to a channel that was never created is not
         * shown.
         */
        private const val ALERT_CHANNEL_ID = "nexom_alerts_channel_v1"
        private const val ALERT_CHANNEL_NAME = "Nexom Movie Alerts & Notifications"
    }

    /**
     * Movie id from the latest tapped notification or deep link. It is kept until Dart reads it
     * with getPendingMovieId, so Dart can still fetch it after missing the pushed event.
     */
    private var pendingMovieId: String? = null
    private var pendingTargetRoute: String? = null
    /**
     * Key and time of the last posted notification, used to drop repeats within 6 seconds. Both
     * are read and written only under synchronized(this).
     */
    private var lastNotificationKey: String = ""
    private var lastNotificationTimeMs: Long = 0L

    /**
     * Registers every channel handler on the engine's messenger. Each channel name must match the
     * one used on the Dart side.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        // Device info channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, DEVICE_INFO_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "isTvDevice" -> {
                    // Detect Android TV / Leanback / TV hardware
                    val uiModeManager = getSystemService(UI_MODE_SERVICE) as? android.app.UiModeManager
                    // The device counts as a TV if any one of these signals holds. For example, a
                    // device that lacks the touchscreen feature reports true even when every other
                    // check is false.
                    val isUiModeTv = uiModeManager?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
                    val hasLeanback = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                    val hasTvHardware = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                    val hasLeanbackOnly = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                    val noTouchscreen = !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

                    val isTv = isUiModeTv || hasLeanback || hasTvHardware || hasLeanbackOnly || noTouchscreen

                    result.success(isTv)
                }
                else -> result.notImplemented()
            }
        }

        // Screen channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SCREEN_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "keepScreenOn" -> {
                    // A missing argument defaults to enabling. The flag lives on this activity's
                    // window, so it applies only while this window is shown.
                    val enabled = call.argument<Boolean>("enabled") ?: true
                    if (enabled) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        // System notifications channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SYSTEM_NOTIFICATIONS_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "init" -> {
                    // Replies true whether or not permission was granted. Use requestPermission to
                    // learn the current permission state.
                    createNotificationChannel()
                    requestNotificationPermission()
                    result.success(true)
                }
                "getPendingMovieId" -> {
                    // Read-and-clear: the first call returns the stored id, and later calls return
                    // null until another launch intent sets it again.
                    val movieId = pendingMovieId
                    pendingMovieId = null
                    result.success(movieId)
                }
                "getPendingTargetRoute" -> {
                    val targetRoute = pendingTargetRoute
                    pendingTargetRoute = null
                    result.success(targetRoute)
                }
                "showNotification" -> {
                    // With no id argument, one is derived from the clock. At 1234567 ms the id is
                    // 1234567 % 100000 = 34567, and a notification sharing that id replaces the
                    // earlier one. The reply is true even when the notification is later skipped
                    // as a duplicate.
                    val title = call.argument<String>("title") ?: "Nexom Alert"
                    val body = call.argument<String>("body") ?: ""
                    val id = call.argument<Int>("id") ?: (System.currentTimeMillis() % 100000).toInt()
                    val movieId = call.argument<String>("movieId")
                    val targetRoute = call.argument<String>("targetRoute")
                    val imageUrl = call.argument<String>("imageUrl")
                    showMovieNotification(id, title, body, movieId, targetRoute, imageUrl)
                    result.success(true)
                }
                "requestPermission" -> {
                    // Reports the state at call time. It returns false when the prompt is shown,
                    // even if the user grants the permission afterwards.
                    val granted = requestNotificationPermission()
                    result.success(granted)
                }
                else -> result.notImplemented()
            }
        }

        // Media store channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, MEDIA_STORE_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "saveVideoToGallery" -> {
                    // Any exception from the copy, including a missing source file or a refused
                    // media-store write, is returned to Dart as SAVE_FAILED with its message.
                    val filePath = call.argument<String>("filePath")
                    val fileTitle = call.argument<String>("title") ?: "NEXOM_Video"
                    if (filePath.isNullOrEmpty()) {
                        result.error("INVALID_ARGS", "filePath is required", null)
                        return@setMethodCallHandler
                    }
                    try {
                        val savedPath = saveVideoToGallery(filePath, fileTitle)
                        result.success(savedPath)
                    } catch (e: Exception) {
                        result.error("SAVE_FAILED", e.message, null)
                    }
                }
                "scanFile" -> {
                    val filePath = call.argument<String>("filePath")
                    if (filePath.isNullOrEmpty()) {
                        result.error("INVALID_ARGS", "filePath is required", null)
                        return@setMethodCallHandler
                    }
                    // Scanning is asynchronous, so true is returned before the scan completes and
                    // says nothing about its outcome. The MIME type is fixed to video/mp4.
                    MediaScannerConnection.scanFile(
                        applicationContext,
                        arrayOf(filePath),
                        arrayOf("video/mp4"),
                    ) { path, uri ->
                        if (uri != null) {
                            sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
                        }
                    }
                    result.success(true)
                }
                "shareMovieWithCover" -> {
                    val imageUrl = call.argument<String>("imageUrl")
                    val shareText = call.argument<String>("text") ?: ""
                    // The share runs in the background, so true only means it was started, not
                    // that any app received it.
                    val isWhatsAppOnly = call.argument<Boolean?>("whatsappOnly") ?: false
                    shareMovieWithCover(imageUrl, shareText, isWhatsAppOnly)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        // TV player channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, TV_PLAYER_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "playMovieOnTv" -> {
                    // Missing arguments fall back to empty strings, zero, false or empty lists, so
                    // the player always receives every extra.
                    val movieId = call.argument<String>("movieId") ?: ""
                    val movieTitle = call.argument<String>("movieTitle") ?: ""
                    val episodeTitle = call.argument<String>("episodeTitle") ?: ""
                    val streamUrl = call.argument<String>("streamUrl") ?: ""
                    val candidateUrls = call.argument<List<String>?>("candidateUrls") ?: emptyList()
                    val startPositionMs = call.argument<Number?>("startPositionMs")?.toLong() ?: 0L
                    val isSeries = call.argument<Boolean?>("isSeries") ?: false
                    val currentEpisodeIndex = call.argument<Number?>("currentEpisodeIndex")?.toInt() ?: 0
                    val episodesList = call.argument<List<Map<String, Any?>>?>("episodes") ?: emptyList()

                    // Each episode map becomes a Bundle so the list can travel as a parcelable
                    // extra. Missing or wrongly typed fields default to index 0, empty strings,
                    // episode number 1 or an empty candidate list.
                    val bundleList = ArrayList<Bundle>()
                    for (episode in episodesList) {
                        val bundle = Bundle()
                        bundle.putInt("index", (episode["index"] as? Number)?.toInt() ?: 0)
                        bundle.putString("id", episode["id"] as? String ?: "")
                        bundle.putString("title", episode["title"] as? String ?: "")
                        bundle.putInt("episodeNumber", (episode["episodeNumber"] as? Number)?.toInt() ?: 1)
                        bundle.putString("streamUrl", episode["streamUrl"] as? String ?: "")
                        val candList = episode["candidateUrls"] as? List<String> ?: emptyList()
                        bundle.putStringArrayList("candidateUrls", ArrayList(candList))
                        bundleList.add(bundle)
                    }

                    // No reply is sent here. The result is stored and answered in onActivityResult
                    // once the player activity finishes.
                    pendingResult = result
                    val intent = Intent(this, TvPlayerActivity::class.java)
                    intent.putExtra("movieId", movieId)
                    intent.putExtra("movieTitle", movieTitle)
                    intent.putExtra("episodeTitle", episodeTitle)
                    intent.putExtra("streamUrl", streamUrl)
                    intent.putStringArrayListExtra("candidateUrls", ArrayList(candidateUrls))
                    intent.putExtra("startPositionMs", startPositionMs)
                    intent.putExtra("isSeries", isSeries)
                    intent.putExtra("currentEpisodeIndex", currentEpisodeIndex)
                    intent.putParcelableArrayListExtra("episodes", bundleList)
                    
                    // startActivityForResult is deprecated but still delivers to the
                    // onActivityResult override below.
                    startActivityForResult(intent, TV_PLAYER_REQUEST_CODE)
                }
                else -> result.notImplemented()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the TV player's request code is handled. If the player returns without data, every
        // field takes its default: position and duration 0, completed false, an empty movieId and
        // episode 0.
        if (requestCode == TV_PLAYER_REQUEST_CODE) {
            val positionMs = data?.getLongExtra("positionMs", 0L) ?: 0L
            val durationMs = data?.getLongExtra("durationMs", 0L) ?: 0L
            val completed = data?.getBooleanExtra("completed", false) ?: false
            val movieId = data?.getStringExtra("movieId") ?: ""
            val episodeIndex = data?.getIntExtra("episodeIndex", 0) ?: 0

            val resultMap = mapOf(
                "movieId" to movieId,
                "episodeIndex" to episodeIndex,
                "positionMs" to positionMs,
                "durationMs" to durationMs,
                "completed" to completed
            )
            // Completes the Dart future with the player's final state, then clears the field so a
            // later result for this code is ignored.
            pendingResult?.success(resultMap)
            pendingResult = null
        }
    }

    /**
     * Channels exist only from Android 8; below that, the builder's own sound, vibration and
     * priority apply. Creating a channel with an existing id does not change its sound, vibration
     * or importance, so these settings take effect only on first creation.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            val channel = NotificationChannel(
                ALERT_CHANNEL_ID,
                ALERT_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = "High priority movie announcements and updates"
            channel.enableLights(true)
            channel.lightColor = Color.parseColor("#FF6F00")
            channel.enableVibration(true)
            // The pattern alternates wait and vibrate times in milliseconds: start at once,
            // vibrate 400, pause 200, vibrate 400.
            channel.vibrationPattern = longArrayOf(0L, 400L, 200L, 400L)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.setSound(ringtoneUri, audioAttributes)
            
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Below Android 13 notifications need no runtime permission, so the method returns true there.
     * From Android 13 it shows the system prompt only when the permission is not yet held.
     */
    private fun requestNotificationPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasPermission) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    101,
                )
                return false
            }
        }
        return true
    }

    /**
     * Copies a local file into the shared Movies/NEXOM collection and returns where it ended up: a
     * content URI string on Android 10 and later, or an absolute file path below that. It throws
     * when the source is missing or the media store refuses the record or the output stream.
     */
    private fun saveVideoToGallery(filePath: String, title: String): String {
        val sourceFile = File(filePath)
        if (!sourceFile.exists()) {
            throw Exception("Source file does not exist: $filePath")
        }

        // Replaces characters not allowed in file names, then trims. For example, "Part 1: A/B "
        // becomes "Part 1_ A_B". A title that is blank after trimming falls back to a timestamped
        // name.
        val safeTitle = title.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
        val fileName = if (safeTitle.isNotEmpty()) safeTitle else "NEXOM_${System.currentTimeMillis()}"
        val fileNameMp4 = "$fileName.mp4"

        val resolver = applicationContext.contentResolver
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, fileNameMp4)
                put(MediaStore.Video.Media.TITLE, safeTitle)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/NEXOM")
                // IS_PENDING 1 hides the entry from other apps while bytes are copied. It is
                // cleared below once the copy is done.
                put(MediaStore.Video.Media.IS_PENDING, 1)
                // Media-store dates are in seconds, hence the division of milliseconds by 1000.
                put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
                put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000)
            }

            val uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues)
                ?: throw Exception("Failed to create MediaStore record")

            // use closes both streams even when the copy throws.
            resolver.openOutputStream(uri)?.use { outputStream ->
                sourceFile.inputStream().use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            } ?: throw Exception("Failed to open output stream to MediaStore")

            // Reuses the values object so that the update changes only IS_PENDING.
            contentValues.clear()
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 0)
            resolver.update(uri, contentValues, null, null)

            // Scan file so it appears immediately in Gallery apps
            try {
                MediaScannerConnection.scanFile(
                    applicationContext,
                    arrayOf(uri.toString()),
                    arrayOf("video/mp4"),
                ) { _, _ -> }
            } catch (e: Exception) {
                // Ignore scan failures; file is still saved in MediaStore
            }

            return uri.toString()
        } else {
            @Suppress("DEPRECATION")
            val moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
            // Creates the folder when absent. An existing file with the same name in it is
            // overwritten by the copy below.
            val nexomDir = File(moviesDir, "NEXOM")
            if (!nexomDir.exists()) {
                nexomDir.mkdirs()
            }
            val targetFile = File(nexomDir, fileNameMp4)

            sourceFile.inputStream().use { inputStream ->
                targetFile.outputStream().use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }

            // Scan file so it appears immediately in Gallery apps
            try {
                MediaScannerConnection.scanFile(
                    applicationContext,
                    arrayOf(targetFile.absolutePath),
                    arrayOf("video/mp4"),
                ) { path, uri ->
                    if (uri != null) {
                        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
                    }
                }
            } catch (e: Exception) {
                // Ignore scan failures
            }

            return targetFile.absolutePath
        }
    }

    /**
     * Downloads the cover on a new thread, stores it as a JPEG in Pictures/NEXOM_Covers, then
     * sends it with the text through ACTION_SEND on the UI thread. Without a URL, or when the
     * download, decode or media write fails, only the text is shared.
     */
    private fun shareMovieWithCover(imageUrl: String?, shareText: String, isWhatsAppOnly: Boolean) {
        Thread {
            // run yields its last expression, uri, which stays null unless every step succeeded.
            val savedMediaUri = run {
                var uri: Uri? = null
                if (!imageUrl.isNullOrEmpty()) {
                    try {
                        val bitmap = downloadBitmap(imageUrl)
                        if (bitmap != null) {
                            val resolver = applicationContext.contentResolver
                            val fileName = "NEXOM_Cover_${System.currentTimeMillis()}.jpg"
                            val contentValues = ContentValues().apply {
                                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                                // RELATIVE_PATH and IS_PENDING exist only from Android 10. Older
                                // versions place the image in the default pictures location.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/NEXOM_Covers")
                                    put(MediaStore.Images.Media.IS_PENDING, 1)
                                }
                            }

                            val imageUri = resolver.insert(
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                                } else {
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                },
                                contentValues
                            )

                            if (imageUri != null) {
                                resolver.openOutputStream(imageUri)?.use { outputStream ->
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 92, outputStream)
                                    outputStream.flush()
                                }

                                // Clears the pending flag so the receiving app can read the image.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    val updateValues = ContentValues().apply {
                                        put(MediaStore.Images.Media.IS_PENDING, 0)
                                    }
                                    resolver.update(imageUri, updateValues, null, null)
                                }
                                uri = imageUri
                            }
                        }
                    } catch (_: Exception) {
                        // Fall back to text-only if network or media write fails
                    }
                }
                uri
            }

            runOnUiThread {
                try {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    if (savedMediaUri != null) {
                        shareIntent.type = "image/jpeg"
                        shareIntent.putExtra(Intent.EXTRA_STREAM, savedMediaUri)
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                        // Lets the receiving app read the media-store URI.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } else {
                        shareIntent.type = "text/plain"
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                    }

                    if (isWhatsAppOnly) {
                        val pm = applicationContext.packageManager
                        // getPackageInfo throws when a package is absent, so an exception means
                        // "not installed". The first package is tried before the second, and if
                        // neither is present the general chooser is shown.
                        val hasWhatsApp = try {
                            pm.getPackageInfo("com.whatsapp", 0)
                            true
                        } catch (_: Exception) {
                            false
                        }
                        val hasWhatsAppBusiness = try {
                            pm.getPackageInfo("com.whatsapp.w4b", 0)
                            true
                        } catch (_: Exception) {
                            false
                        }

                        if (hasWhatsApp) {
                            shareIntent.setPackage("com.whatsapp")
                            startActivity(shareIntent)
                            return@runOnUiThread
                        } else if (hasWhatsAppBusiness) {
                            shareIntent.setPackage("com.whatsapp.w4b")
                            startActivity(shareIntent)
                            return@runOnUiThread
                        }
                    }

                    // Any failure building or starting the share, such as no activity accepting
                    // it, falls back to a text-only chooser. A failure there is dropped.
                    startActivity(Intent.createChooser(shareIntent, "Tuma Filamu na Cover"))
                } catch (_: Exception) {
                    // Critical fallback for text sharing
                    try {
                        val fallbackIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, shareText)
                        }
                        startActivity(Intent.createChooser(fallbackIntent, "Tuma Link ya Filamu"))
                    } catch (_: Exception) {
                    }
                }
            }
        }.start()
    }

    /**
     * Returns null for a blank source, any URL or network error, or a stream the decoder cannot
     * read, and callers treat null as "no image". It does blocking network I/O, so both callers
     * run it on a background thread.
     */
    private fun downloadBitmap(src: String?): Bitmap? {
        if (src.isNullOrBlank()) return null
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(src.trim())
            conn = (url.openConnection() as HttpURLConnection).apply {
                // Eight-second limits on connecting and on each read bound how long the calling
                // thread waits.
                connectTimeout = 8000
                readTimeout = 8000
                instanceFollowRedirects = true
                doInput = true
                setRequestProperty("User-Agent", "Mozilla/5.0 (Android; NEXOM)")
            }
            conn.connect()
            conn.inputStream.use { input ->
                BitmapFactory.decodeStream(input)
            }
        } catch (_: Exception) {
            null
        } finally {
            // Disconnects on every path, success or failure, after use has closed the stream.
            if (conn != null) {
                try {
                    conn.disconnect()
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Posts a notification that reopens this activity with the movie id or route, after dropping
     * repeats and fetching an optional picture. The method returns before the notification is
     * posted, because building and notify happen on a background thread.
     */
    private fun showMovieNotification(
        notificationId: Int,
        title: String,
        body: String,
        movieId: String?,
        targetRoute: String?,
        imageUrl: String?,
    ) {
        val now = System.currentTimeMillis()
        // The dedupe key joins the trimmed fields with |. For example, title "Hi ", body "New" and
        // no movie or route give "Hi|New||". The id and image URL are not part of the key.
        val notificationKey = "${title.trim()}|${body.trim()}|${movieId ?: ""}|${targetRoute ?: ""}"
        synchronized(this) {
            // The same key within 6000 ms is dropped. A repeat 5999 ms later is skipped; one 6000
            // ms later is posted and restarts the window.
            if (notificationKey == lastNotificationKey && (now - lastNotificationTimeMs) < 6000) {
                return // Skip duplicate notification
            }
            lastNotificationKey = notificationKey
            lastNotificationTimeMs = now
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Ensures the channel exists even if init was never called.
        createNotificationChannel()

        // Tap intent that reopens the app on the movie or route
        val contentIntent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP routes a tap on a running instance to onNewIntent instead
            // of starting a new activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (!movieId.isNullOrEmpty()) {
                putExtra("movieId", movieId)
            }
            if (!targetRoute.isNullOrEmpty()) {
                putExtra("targetRoute", targetRoute)
            }
        }

        // Using the notification id as request code keeps PendingIntents for different ids apart,
        // and UPDATE_CURRENT refreshes the extras when an id is reused. FLAG_IMMUTABLE is required
        // from Android 12.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Perform image download on a background thread, then post the notification
        Thread {
            val bitmap = downloadBitmap(imageUrl)

            // Expand Notification (Rich Notification with Wake Lock)
            val builder = NotificationCompat.Builder(this@MainActivity, ALERT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(pendingIntent)
                .setSound(ringtoneUri)
                .setVibrate(longArrayOf(0, 400, 200, 400))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setColor(Color.parseColor("#FF6F00"))

            // With a picture, the expanded view shows it and hides the large icon. Without one,
            // the full body text is shown instead.
            if (bitmap != null) {
                builder.setLargeIcon(bitmap)
                builder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .bigLargeIcon(null as Bitmap?)
                        .setBigContentTitle(title)
                        .setSummaryText(body)
                )
            } else {
                builder.setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(body)
                )
            }

            // Temporary forced screen wakeup when showing rich notification
            var wakeLock: PowerManager.WakeLock? = null
            try {
                val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
                // The lock releases itself 3000 ms after acquire(timeout). Failing to get it does
                // not stop the notification.
                wakeLock = pm?.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "nexom:notification_wake"
                )
                wakeLock?.acquire(3000L) // Hold for 3 seconds
            } catch (_: Exception) {
                // Ignore wake lock failures
            }

            // Action button that opens the movie or the community screen
            if (!movieId.isNullOrEmpty()) {
                // The movie action takes precedence. The community action appears only when there
                // is no movie id and the route contains "community", and both reuse the tap
                // intent.
                builder.addAction(R.drawable.ic_stat_notify, "🎬 Fungua Filamu", pendingIntent)
            } else if (!targetRoute.isNullOrEmpty() && targetRoute.contains("community")) {
                builder.addAction(R.drawable.ic_stat_notify, "💬 Fungua Community", pendingIntent)
            }

            notificationManager.notify(notificationId, builder.build())
        }.start()
    }

    /**
     * Pulls a movie id and route from notification extras or a deep link, stores them for the
     * getPending calls, and pushes them to Dart when an engine is attached.
     */
    private fun handleLaunchIntent(intent: Intent?) {
        val movieId = intent?.getStringExtra("movieId")
        val targetRoute = intent?.getStringExtra("targetRoute")
        val data = intent?.data

        var resolvedMovieId: String? = movieId
        if (resolvedMovieId.isNullOrEmpty() && data != null) {
            val movieParam = data.getQueryParameter("movie")
            if (!movieParam.isNullOrEmpty()) {
                resolvedMovieId = movieParam
            } else if (data.scheme == "nexom" && data.host == "movie") {
                resolvedMovieId = data.path?.substringAfter("/")
            } else if (data.scheme == "nexom" && !data.host.isNullOrEmpty() && data.host != "movie") {
                resolvedMovieId = data.host
            } else if (data.path?.startsWith("/movie/") == true) {
                resolvedMovieId = data.path?.substringAfter("/movie/")?.substringBefore('/')
            } else if (data.path?.startsWith("/m/") == true) {
                resolvedMovieId = data.path?.substringAfter("/m/")?.substringBefore('/')
            }
        }

        if (!resolvedMovieId.isNullOrEmpty()) {
            pendingMovieId = resolvedMovieId
            // When no engine is attached, only the stored value is available to Dart.
            flutterEngine?.let { engine ->
                val channel = MethodChannel(engine.dartExecutor.binaryMessenger, SYSTEM_NOTIFICATIONS_CHANNEL)
                channel.invokeMethod("onMovieNotificationOpened", resolvedMovieId)
            }
        }

        if (!targetRoute.isNullOrEmpty()) {
            pendingTargetRoute = targetRoute
            flutterEngine?.let { engine ->
                val channel = MethodChannel(engine.dartExecutor.binaryMessenger, SYSTEM_NOTIFICATIONS_CHANNEL)
                channel.invokeMethod("onRouteNotificationOpened", targetRoute)
            }
        }
    }

    /**
     * Handles the intent that started the activity, after super.onCreate has run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleLaunchIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Called for taps while an instance is already on top, because of the SINGLE_TOP flag on
        // the content intent.
        handleLaunchIntent(intent)
    }
}
