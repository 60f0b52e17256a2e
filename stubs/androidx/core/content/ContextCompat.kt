// Stand-in for androidx.core's ContextCompat: asks the framework's Context for the permission.
package androidx.core.content

import android.content.Context

object ContextCompat {
    /**
     * Needs API 23's checkSelfPermission, whereas androidx calls checkPermission with this
     * process's pid and uid.
     */
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
