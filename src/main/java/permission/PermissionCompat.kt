/*
 * Passes a runtime permission request straight to the activity, which needs API 23.
 */
package permission

import android.app.Activity

object PermissionCompat {
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
