/*
 * Provides a button that retries a failed update download. A click passes the update held by the
 * Failed state to the update manager's downloadAndInstall. The cast runs at click time, so the
 * state captured here must be Failed.
 */
package com.qualevel.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun FailedUpdateContent(
    activity: MainActivity,
    downloadState: UpdateDownloadState,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(
        onClick = {
            downloadAndInstall(
                activity = activity,
                downloadState = downloadState,
            )
        },
        content = content,
    )
}

// Retries the download of the update whose download failed.
private fun downloadAndInstall(
    activity: MainActivity,
    downloadState: UpdateDownloadState,
) {
    activity.updateManager.downloadAndInstall((downloadState as UpdateDownloadState.Failed).update)
}
