/*
 * Provides the button that declines the notification permission prompt. A click stores
 * permission_asked as true in the given preferences and sets the shared visibility flag to false.
 * The prompt then closes, and no system permission request is launched.
 */
package com.qualevel.vpn

import android.content.SharedPreferences
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.edit

@Composable
internal fun NotificationPermissionAskedContent(
    notificationStore: SharedPreferences,
    showNotificationPermission: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(
        onClick = {
            markNotificationPermissionAsked(
                notificationStore = notificationStore,
                showNotificationPermission = showNotificationPermission,
            )
        },
        content = content,
    )
}

// Remembers that the user was asked and hides the permission prompt without requesting it.
private fun markNotificationPermissionAsked(
    notificationStore: SharedPreferences,
    showNotificationPermission: MutableState<Boolean>,
) {
    // NotificationPermissionContent writes the same key, so either button leaves the same stored
    // flag.
    notificationStore.edit { putBoolean("permission_asked", true) }
    showNotificationPermission.value = false
}
