/*
 * Shows a non-blank tunnel error in the dashboard's error state, then tries uploading queued
 * errors, ignoring failures.
 */
package com.qualevel.vpn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun dashboardTunnelErrorUpload(
    tunnelError: State<String?>,
    error: MutableState<String>,
    api: ApiClient,
) {
    val msg = tunnelError.value?.takeIf { !it.isBlank() } ?: return
    error.value = msg
    runCatching { api.uploadPendingErrors() }
}
