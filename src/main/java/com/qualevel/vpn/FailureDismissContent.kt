/*
 * Provides a button whose click calls the update manager's dismissFailure. The manager is read
 * from the activity on each composition and bound as a method reference.
 */
package com.qualevel.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun FailureDismissContent(
    activity: MainActivity,
    content: @Composable RowScope.() -> Unit,
) {
    val updateManager = activity.updateManager
    TextButton(
        onClick = updateManager::dismissFailure,
        content = content,
    )
}
