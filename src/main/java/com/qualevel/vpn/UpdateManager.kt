/*
 * Downloads an app update package, checks it against the installed app and hands it to the system
 * installer, publishing progress through a state flow. downloadAndInstall first checks that the
 * app may request package installs; if not, it opens the settings screen and remembers the update
 * so resumePendingDownload can retry later. The work runs in one coroutine on the activity's
 * lifecycle scope. download streams the body to a file under filesDir on the IO dispatcher,
 * verifyAPK compares package name, version code and signing certificate digests, and install
 * launches the viewer intent. The state moves through Downloading, then Verifying, then back to
 * Idle, or to Failed on an error; cancellation returns it to Idle.
 */
package com.qualevel.vpn

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.Request

class UpdateManager(private val activity: ComponentActivity) {
    /**
     * Only this class writes the backing state; collectors get the read-only view through state.
     */
    private val mutableState = MutableStateFlow<UpdateDownloadState>(UpdateDownloadState.Idle)
    private var downloadJob: Job? = null
    /**
     * Holds an update only while install permission is missing, and is cleared once a download
     * actually starts.
     */
    private var pendingUpdate: AppUpdate? = null
    val state = mutableState.asStateFlow()

    fun downloadAndInstall(update: AppUpdate) {
        pendingUpdate = update
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
            )
            return
        }
        // A second call while a download is running is ignored, so at most one job writes the
        // state at a time.
        if (downloadJob?.isActive == true) return
        pendingUpdate = null
        downloadJob = activity.lifecycleScope.launch {
            // A total of -1 marks the size as not yet known.
            mutableState.value = UpdateDownloadState.Downloading(update, 0L, -1L, 0L)
            runCatching {
                withContext(Dispatchers.IO) { download(update) }
            }.onSuccess { apk ->
                mutableState.value = UpdateDownloadState.Verifying(update)
                install(apk)
                mutableState.value = UpdateDownloadState.Idle
            }.onFailure { failure ->
                if (failure is CancellationException) {
                    mutableState.value = UpdateDownloadState.Idle
                } else {
                    mutableState.value = UpdateDownloadState.Failed(update, failure.message ?: "網絡錯誤")
                }
            }
        }
    }

    fun resumePendingDownload() {
        // There is nothing to resume unless an earlier call stopped at the permission check.
        val update = pendingUpdate ?: return
        if (activity.packageManager.canRequestPackageInstalls()) downloadAndInstall(update)
    }

    fun cancelDownload() {
        downloadJob?.cancel()
        downloadJob = null
        mutableState.value = UpdateDownloadState.Idle
    }

    fun dismissFailure() {
        if (mutableState.value is UpdateDownloadState.Failed) mutableState.value = UpdateDownloadState.Idle
    }

    /**
     * Unlike cancelDownload, this leaves the state flow unchanged.
     */
    fun close() {
        downloadJob?.cancel()
        downloadJob = null
    }

    private suspend fun download(update: AppUpdate): File {
        val bound = selectUnderlyingNetwork(activity)
        // Route the download and its DNS lookups over Wi-Fi when such a network is available.
        val client = bound.wifi?.let { network ->
            changlianAPIClient(network.socketFactory, object : Dns {
                override fun lookup(hostname: String): List<InetAddress> = network.getAllByName(hostname).toList()
            })
        } ?: changlianAPIClient()
        val request = Request.Builder().url(update.downloadURL).get().build()
        val directory = File(activity.filesDir, "updates").apply { mkdirs() }
        // Because the file is named by versionCode, a retry of the same version overwrites the
        // earlier file.
        val output = File(directory, "app-${update.versionCode}.apk")
        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("伺服器返回 ${response.code}")
                val body = response.body ?: error("伺服器未返回安裝包")
                val total = body.contentLength()
                // contentLength is -1 when the server sends no length, so this check only rejects
                // declared sizes, and the check inside the loop covers the rest. The limit is 300
                // MiB, which is 314,572,800 bytes.
                if (total > MAX_APK_BYTES) error("安裝包超過大小限制")
                output.outputStream().use { destination ->
                    body.source().inputStream().use { source ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var downloaded = 0L
                        var lastBytes = 0L
                        var lastTick = SystemClock.elapsedRealtime()
                        while (true) {
                            // The blocking read does not check for cancellation, so this lets
                            // cancellation stop the loop between chunks.
                            currentCoroutineContext().ensureActive()
                            val read = source.read(buffer)
                            if (read < 0) break
                            downloaded += read
                            if (downloaded > MAX_APK_BYTES) error("安裝包超過大小限制")
                            destination.write(buffer, 0, read)
                            val now = SystemClock.elapsedRealtime()
                            val elapsed = now - lastTick
                            // Progress is published at most every 250 ms. Speed is the bytes read
                            // since the last tick scaled to one second; for example, 500,000 bytes
                            // over 250 ms gives 2,000,000 bytes per second.
                            if (elapsed >= PROGRESS_INTERVAL_MS) {
                                val speed = (downloaded - lastBytes) * 1000L / elapsed.coerceAtLeast(1L)
                                mutableState.value = UpdateDownloadState.Downloading(update, downloaded, total, speed)
                                lastBytes = downloaded
                                lastTick = now
                            }
                        }
                        // Reports the full byte count with zero speed before verification starts.
                        mutableState.value = UpdateDownloadState.Downloading(update, downloaded, total, 0L)
                    }
                }
            }
            if (output.length() <= 0L) error("下載的安裝包為空")
            mutableState.value = UpdateDownloadState.Verifying(update)
            verifyAPK(output, update)
            return output
        } catch (failure: Throwable) {
            output.delete()
            throw failure
        }
    }

    private fun install(file: File) {
        // The authority must match a FileProvider declared for this package, and the file must lie
        // in a path that provider exposes.
        val authority = "${activity.packageName}.updates"
        val uri = FileProvider.getUriForFile(activity, authority, file)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    private fun verifyAPK(file: File, update: AppUpdate) {
        val manager = activity.packageManager
        // Both PackageInfo lookups use these flags, so the archive and the installed app carry
        // certificates in the same form.
        val flags = when {
            Build.VERSION.SDK_INT >= 28 -> PackageManager.GET_SIGNING_CERTIFICATES
            else -> @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val archive = manager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: error("安裝包格式無效")
        if (archive.packageName != activity.packageName) error("安裝包標識與目前應用不一致")
        val archiveVersion = if (Build.VERSION.SDK_INT >= 28) archive.longVersionCode else
            @Suppress("DEPRECATION") archive.versionCode.toLong()
        // Comparing as longs lets the API 28 long version code and the older int field share one
        // check.
        if (archiveVersion != update.versionCode.toLong()) error("安裝包版本與更新資訊不一致")
        val current = manager.getPackageInfo(activity.packageName, flags)
        val archiveDigests = signingDigests(archive)
        val currentDigests = signingDigests(current)
        // The archive must share at least one signing certificate with the installed app.
        if (archiveDigests.intersect(currentDigests).isEmpty()) error("安裝包簽名與目前應用不一致")
    }

    private fun signingDigests(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= 28) {
            // orEmpty turns a missing certificate list into an empty set, which then fails the
            // intersection check in verifyAPK.
            info.signingInfo?.signingCertificateHistory.orEmpty()
        } else {
            @Suppress("DEPRECATION") info.signatures.orEmpty()
        }
        // Each certificate becomes a lowercase hex SHA-256 string of 64 characters, so sets built
        // from two PackageInfo objects compare by value.
        return signatures.mapTo(linkedSetOf()) { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }

    companion object {
        private const val MAX_APK_BYTES = 300L * 1024L * 1024L
        private const val PROGRESS_INTERVAL_MS = 250L
    }
}
