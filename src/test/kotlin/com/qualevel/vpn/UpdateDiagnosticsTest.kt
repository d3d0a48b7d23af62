package com.qualevel.vpn

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle
import com.qualevel.vpn.stubs.ApiServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class UpdateDiagnosticsTest : AppDriver() {
    // A small APK (a zip archive) the stand-in serves; the host's package manager answers for its contents.
    private val apk = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write(Random(7).nextBytes(64 * 1024)) }
    }.toByteArray()
    private val appErrorPosts = StringBuilder()
    private val realOut = System.out

    @Before
    fun countAppErrorPosts() {
        // The stand-in logs each request; the app-error posts are counted from it.
        System.setOut(object : PrintStream(realOut, true) {
            override fun println(x: Any?) {
                if (x.toString().contains("/client/app-errors -> ")) synchronized(appErrorPosts) { appErrorPosts.append(x).append('\n') }
                super.println(x)
            }
        })
    }

    @After
    fun restoreOut() = System.setOut(realOut)

    private fun posts() = synchronized(appErrorPosts) { appErrorPosts.lines().count { it.isNotBlank() } }

    private fun later(ms: Long) {
        compose.mainClock.advanceTimeBy(ms)
        repeat(10) { step() }
    }

    private fun until(what: String, condition: () -> Boolean) {
        repeat(150) { if (condition()) return; step() }
        throw AssertionError("never: $what; on screen: ${screen()}")
    }

    private fun signing(cert: String) = Shadow.newInstanceOf(SigningInfo::class.java)
        .also { shadowOf(it).setSignatures(arrayOf(Signature(cert.toByteArray()))) }

    // The host's package manager: the installed app signed with "app-cert", and what it reads from the
    // downloaded archive of [code]; installs from this app allowed or not.
    private fun hostKnows(code: Int, archiveCode: Int = code, cert: String = "app-cert", installsAllowed: Boolean = true) {
        val packages = shadowOf(context.packageManager)
        packages.getInternalMutablePackageInfo(context.packageName).signingInfo = signing("app-cert")
        packages.setPackageArchiveInfo(apkFile(code).absolutePath, PackageInfo().apply {
            packageName = context.packageName
            longVersionCode = archiveCode.toLong()
            signingInfo = signing(cert)
        })
        packages.setCanRequestPackageInstalls(installsAllowed)
    }

    private fun apkFile(code: Int) = File(context.filesDir, "updates/app-$code.apk")

    private fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    // Offered once past splash, disclosure and notification prompt; 稍後 snoozes that version;
    // a newer one downloads (after the host allows installs from the app) with progress, is verified
    // and handed to the installer through the FileProvider.
    @Test
    fun newerReleaseIsOfferedSnoozedThenDownloadedVerifiedAndInstalled() {
        ApiServer.setRelease(66, "1.0.66", apk)
        openPastDisclosure()
        waitFor("發現新版本 1.0.66")
        click("稍後")
        later(60_000)
        assertFalse(shown("發現新版本", substring = true))

        ApiServer.setRelease(67, "1.0.67", apk, bytesPerSecond = 40_000)
        hostKnows(67, installsAllowed = false)
        later(60_000)
        click("下載並安裝")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted()?.action)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor("正在下載 1.0.67")
        waitFor("%  ", substring = true)
        waitFor("/s", substring = true)
        var installer: Intent? = null
        until("installer started") { installer = nextStarted(); installer != null }
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        assertEquals("content", installer!!.data?.scheme)
        assertEquals("com.qualevel.vpn.updates", installer!!.data?.authority)
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        assertTrue(installer!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(apkFile(67).readBytes().contentEquals(apk))
        assertFalse(shown("正在下載", substring = true))
    }

    // 取消 stops a download and removes the partial file; a server error, a wrong version and a wrong
    // signature each fail with their reason, 重試 starts again and 關閉 dismisses.
    @Test
    fun cancelAndFailedDownloadsLeaveNoFile() {
        ApiServer.setRelease(66, "1.0.66", apk, bytesPerSecond = 8_000)
        hostKnows(66)
        openPastDisclosure()
        click("下載並安裝")
        waitFor("%  ", substring = true)
        assertTrue(apkFile(66).exists())
        click("取消")
        until("partial file removed") { !apkFile(66).exists() }
        assertFalse(shown("正在下載", substring = true))

        ApiServer.setRelease(66, "1.0.66", null)
        later(60_000)
        click("下載並安裝")
        waitFor("更新下載失敗")
        waitFor("伺服器返回 500")
        ApiServer.setRelease(66, "1.0.66", apk)
        hostKnows(66, archiveCode = 65)
        click("重試")
        waitFor("安裝包版本與更新資訊不一致")
        hostKnows(66, cert = "other-cert")
        click("重試")
        waitFor("安裝包簽名與目前應用不一致")
        assertFalse(apkFile(66).exists())
        click("關閉")
        assertFalse(shown("更新下載失敗"))
        assertEquals(null, nextStarted())
    }

    // A release at or below 65, or one not available for Android, offers nothing; a later check still offers
    // a newer one.
    @Test
    fun noOfferForCurrentOrNonAndroidRelease() {
        ApiServer.setRelease(65, "1.0.65", apk)
        openPastDisclosure()
        later(1_000)
        assertFalse(shown("發現新版本", substring = true))
        ApiServer.setRelease(70, "1.0.70", apk, available = false)
        later(60_000)
        assertFalse(shown("發現新版本", substring = true))
        ApiServer.setRelease(70, "1.0.70", apk)
        later(60_000)
        waitFor("發現新版本 1.0.70")
    }

    // A past process exit, an uncaught exception and a handled tunnel failure are queued without
    // their secrets, uploaded by the dashboard (on start, then every 10 s) and removed once uploaded.
    @Test
    fun failuresAreQueuedSanitizedAndUploadedFromTheDashboard() {
        shadowOf(context.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(context.packageName).setTimestamp(1_000)
                .setReason(ApplicationExitInfo.REASON_CRASH).setDescription("PrivateKey = c2VjcmV0LWtleQ==").build(),
        )
        ApiServer.createAccount("user@example.test", "secret-pass")
        ApiServer.grantMembership("user@example.test")
        openPastDisclosure()
        thread { throw IllegalStateException("bad link vless://1111-2222@sg1.example:8443?security=reality") }.join()
        signIn("user@example.test", "secret-pass")
        until("two reports uploaded") { ApiServer.appErrors.size == 2 }
        assertEquals(listOf("process_exit", "uncaught_exception"), ApiServer.appErrors.map { it["category"] })
        val uploaded = ApiServer.appErrors.joinToString { "${it["message"]} ${it["stack_trace"]}" }
        assertFalse(uploaded.contains("c2VjcmV0LWtleQ==") || uploaded.contains("1111-2222"))
        assertTrue(uploaded.contains("PrivateKey = [REDACTED]") && uploaded.contains("vless://[REDACTED]"))

        (1L..7L).forEach { ApiServer.failNodeConnect(it, 503) }
        click("連線")
        waitFor("節點暫時不可用", substring = true)
        later(10_000)
        until("tunnel failure uploaded") { ApiServer.appErrors.size == 3 }
        assertEquals("tunnel_connect", ApiServer.appErrors[2]["category"])
        later(10_000)
        assertEquals(3, ApiServer.appErrors.size)
    }

    // Secrets are removed from every field and only the newest 50 are kept; reports go up oldest first.
    @Test
    fun queueKeepsNewest50WithSecretsRemoved() {
        openPastDisclosure()
        val secrets = "vless://uuid@host:443?pbk=k PrivateKey=aGlkZGVu Authorization: Bearer tok.en-value " +
            "Bearer abcdefghijklmnopqrstuvwxyz eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxMjM0NTY3ODkwIn0.c2lnbmF0dXJlLXZhbHVl"
        repeat(55) { CrashReporter.recordHandled("rule", "#$it $secrets", IllegalStateException(secrets), secrets, "bypass") }
        ApiServer.createAccount("user@example.test", "secret-pass")
        signIn("user@example.test", "secret-pass")
        until("first batch of 20") { ApiServer.appErrors.size == 20 }
        later(10_000)
        later(10_000)
        until("all kept reports") { ApiServer.appErrors.size == 50 }
        assertEquals((5 until 55).map { "#$it" }, ApiServer.appErrors.map { (it["message"] as String).substringBefore(' ') })
        val text = ApiServer.appErrors.first().let { "${it["message"]} ${it["stack_trace"]} ${it["node_name"]}" }
        listOf("uuid@host", "aGlkZGVu", "tok.en-value", "abcdefghijklmnopqrstuvwxyz", "eyJzdWIi").forEach {
            assertFalse("$it left in $text", text.contains(it))
        }
    }

    // A tunnel error is shown on the dashboard and uploads the queued reports at once; a blank one does neither.
    @Test
    fun tunnelErrorUploadsAtOnce() {
        openPastDisclosure()
        ApiServer.createAccount("user@example.test", "secret-pass")
        val api = ApiClient(context)
        runBlocking { api.authenticate("user@example.test", "secret-pass", false) }
        CrashReporter.recordHandled("rule", "#0")
        val error = mutableStateOf("")
        runBlocking { dashboardTunnelErrorUpload(mutableStateOf<String?>(" "), error, api) }
        assertEquals("", error.value)
        assertEquals(0, ApiServer.appErrors.size)
        runBlocking { dashboardTunnelErrorUpload(mutableStateOf<String?>("VPN 連線失敗"), error, api) }
        assertEquals("VPN 連線失敗", error.value)
        assertEquals(listOf("#0"), ApiServer.appErrors.map { it["message"] })
    }

    // A 429 or 401 stops the batch and keeps every report; another error keeps just that report and goes on.
    @Test
    fun failedUploadsKeepReports() {
        openDashboard()
        later(1_000)
        repeat(3) { CrashReporter.recordHandled("rule", "#$it") }
        ApiServer.failAppErrorsWith(429)
        later(10_000)
        until("one post") { posts() == 1 }
        ApiServer.failAppErrorsWith(401)
        later(10_000)
        // The 401 is retried once with a refreshed token.
        until("401 posts") { posts() == 3 }
        ApiServer.failAppErrorsWith(500)
        later(10_000)
        until("every report tried") { posts() == 6 }
        ApiServer.failAppErrorsWith(null)
        later(10_000)
        until("all uploaded") { ApiServer.appErrors.size == 3 }
        assertEquals(listOf("#0", "#1", "#2"), ApiServer.appErrors.map { it["message"] })
        assertEquals(9, posts())
    }
}
