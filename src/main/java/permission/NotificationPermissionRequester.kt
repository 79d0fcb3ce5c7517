/*
 * Either asks for the notification permission from an activity, when it is not yet granted, or
 * does nothing.
 */
package permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

fun interface NotificationPermissionRequester {
    fun request()
}

class NoOpNotificationPermissionRequester : NotificationPermissionRequester {
    override fun request() = Unit
}

class ActivityNotificationPermissionRequester(private val activity: Activity) : NotificationPermissionRequester {
    override fun request() {
        val permission = Manifest.permission.POST_NOTIFICATIONS
        // If the permission is already granted, no dialog appears. Otherwise the answer arrives in
        // the activity's permission result under request code 1001.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), REQUEST_CODE)
        }
    }

    private companion object {
        const val REQUEST_CODE = 1001
    }
}
