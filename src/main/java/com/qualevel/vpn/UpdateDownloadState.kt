/*
 * Closed set of app update download states: idle, downloading with progress and speed, verifying,
 * or failed with a message.
 */
package com.qualevel.vpn

/**
 * Being sealed, a when over these states can be exhaustive without else.
 */
sealed interface UpdateDownloadState {
    data object Idle : UpdateDownloadState

    data class Downloading(
        val update: AppUpdate,
        val downloadedBytes: Long,
        val totalBytes: Long,
        val bytesPerSecond: Long,
    ) : UpdateDownloadState

    data class Verifying(val update: AppUpdate) : UpdateDownloadState

    data class Failed(
        val update: AppUpdate,
        val message: String,
    ) : UpdateDownloadState
}
