/*
 * Provides the button that accepts the notification permission prompt. A click stores
 * permission_asked as true and then launches the given launcher with the POST_NOTIFICATIONS
 * permission. The result goes to whichever callback the launcher was registered with.
 */
package com.qualevel.vpn

import android.content.SharedPreferences
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.core.content.edit

@Composable
internal fun NotificationPermissionContent(
    notificationStore: SharedPreferences,
    notificationPermission: ActivityResultLauncher<String>,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(
        onClick = {
            requestNotificationPermission(
                notificationStore = notificationStore,
                notificationPermission = notificationPermission,
            )
        },
        content = content,
    )
}

// Remembers that the user was asked, then shows the system permission prompt.
private fun requestNotificationPermission(
    notificationStore: SharedPreferences,
    notificationPermission: ActivityResultLauncher<String>,
) {
    // The flag is written before the launch, so it stays stored even if the system dialog is
    // dismissed or the launch throws.
    notificationStore.edit { putBoolean("permission_asked", true) }
    notificationPermission.launch("android.permission.POST_NOTIFICATIONS")
}
