/*
 * Shows the message of a failed download. Any state other than Failed makes the cast throw.
 */
package com.qualevel.vpn

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun FailureMessageContent(
    downloadState: UpdateDownloadState,
) {
    Text(
        text = (downloadState as UpdateDownloadState.Failed).message,
    )
}
