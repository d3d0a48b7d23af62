/*
 * Shows the progress of an update download as a bar, a line with the percentage and byte counts,
 * and a transfer rate when one is known. The caller must pass a Downloading state, because the
 * cast throws for any other state.
 */
package com.qualevel.vpn

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun DownloadProgressContent(
    fraction: Float?,
    downloadState: UpdateDownloadState,
    activity: MainActivity,
) {
    Column {
        // Without a known total size the progress is shown as indeterminate.
        if (fraction == null) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        } else {
            LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
        }
        val downloading = downloadState as UpdateDownloadState.Downloading
        // When the total size is known, fraction must not be null, or the !! throws. For example,
        // a fraction of 0.456 shows 45%, because toInt truncates. Without a total, only the
        // downloaded amount is shown.
        Text(
            text = if (downloading.totalBytes > 0L) {
                "${(fraction!! * 100).toInt()}%  ${activity.formatBytes(downloading.downloadedBytes)} / ${activity.formatBytes(downloading.totalBytes)}"
            } else {
                "已下載 ${activity.formatBytes(downloading.downloadedBytes)}"
            },
            modifier = Modifier.padding(top = 14.dp),
        )
        // A rate of zero hides the rate line instead of showing zero.
        if (downloading.bytesPerSecond > 0L) {
            Text(
                text = activity.formatRate(downloading.bytesPerSecond),
                modifier = Modifier.padding(top = 4.dp),
                color = MainActivity.Muted,
                fontSize = 13.sp,
            )
        }
    }
}
