// Stand-in for androidx.core's NotificationCompat, which no registry here serves: the builder and
// styles that MainActivity calls, each handing on to the framework's Notification.Builder.
@file:Suppress("DEPRECATION")

package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build

/**
 * Each builder and style call goes straight to a framework Notification.Builder or
 * Notification.Style held inside, and build returns that builder's Notification. A style takes
 * effect when setStyle hands its wrapped framework style to the builder, so settings made on the
 * style after that still reach the built notification.
 */
object NotificationCompat {
    const val PRIORITY_MAX = Notification.PRIORITY_MAX
    const val CATEGORY_MESSAGE = Notification.CATEGORY_MESSAGE
    const val VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC
    const val DEFAULT_ALL = Notification.DEFAULT_ALL

    class Builder(context: Context, channelId: String) {
        private val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, channelId)
        } else {
            Notification.Builder(context)
        }

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setCategory(category: String?) = apply { builder.setCategory(category) }
        fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setShowWhen(show: Boolean) = apply { builder.setShowWhen(show) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setSound(sound: Uri?) = apply { builder.setSound(sound) }
        fun setVibrate(pattern: LongArray?) = apply { builder.setVibrate(pattern) }
        fun setDefaults(defaults: Int) = apply { builder.setDefaults(defaults) }
        fun setColor(argb: Int) = apply { builder.setColor(argb) }
        fun setLargeIcon(icon: Bitmap?) = apply { builder.setLargeIcon(icon) }
        fun setStyle(style: Style?) = apply { builder.setStyle(style?.style) }

        fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) =
            apply { builder.addAction(icon, title, intent) }

        fun build(): Notification = builder.build()
    }

    abstract class Style(internal val style: Notification.Style)

    class BigPictureStyle : Style(Notification.BigPictureStyle()) {
        private val bigPictureStyle = style as Notification.BigPictureStyle

        fun bigPicture(bitmap: Bitmap?) = apply { bigPictureStyle.bigPicture(bitmap) }
        fun bigLargeIcon(bitmap: Bitmap?) = apply { bigPictureStyle.bigLargeIcon(bitmap) }
        fun setBigContentTitle(title: CharSequence?) = apply { bigPictureStyle.setBigContentTitle(title) }
        fun setSummaryText(text: CharSequence?) = apply { bigPictureStyle.setSummaryText(text) }
    }

    class BigTextStyle : Style(Notification.BigTextStyle()) {
        fun bigText(text: CharSequence?) = apply { (style as Notification.BigTextStyle).bigText(text) }
    }
}
