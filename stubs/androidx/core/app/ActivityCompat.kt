// Stand-in for androidx.core's ActivityCompat: hands the permission request to the framework's Activity.
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        // Unlike androidx's ActivityCompat, this has no path below API 23, where Activity lacks
        // requestPermissions.
        activity.requestPermissions(permissions, requestCode)
    }
}
