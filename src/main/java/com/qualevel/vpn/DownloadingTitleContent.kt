/*
 * Titles the download with the update's version name. Any state other than Downloading makes the
 * cast throw.
 */
package com.qualevel.vpn

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun DownloadingTitleContent(
    downloadState: UpdateDownloadState,
) {
    Text(
        text = "正在下載 ${(downloadState as UpdateDownloadState.Downloading).update.versionName}",
    )
}
