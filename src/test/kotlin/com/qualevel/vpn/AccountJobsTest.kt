package com.qualevel.vpn

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import com.qualevel.vpn.stubs.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : AppDriver() {
    private val email = "user@example.test"
    private val store get() = SecureStore(context)

    // Splash, then the disclosure until accepted; a restart goes straight past it.
    @Test
    fun disclosureIsShownUntilAccepted() {
        launch()
        waitFor("VPN 資料與隱私說明")
        click("我已閱讀並同意")
        if (shown("暫不開啟")) click("暫不開啟")
        waitFor("電郵地址")
        restart()
        waitFor("電郵地址")
        assertFalse(shown("我已閱讀並同意"))
    }

    // "暫不開啟" closes the prompt; "允許通知" asks the system for POST_NOTIFICATIONS; neither shows again.
    @Test
    fun notificationPromptIsAnsweredOnce() {
        launch()
        click("我已閱讀並同意")
        click("暫不開啟")
        waitFor("電郵地址")
        assertFalse(shown("允許通知"))
        restart()
        waitFor("電郵地址")
        assertFalse(shown("允許通知"))

        context.getSharedPreferences("notification_permission", 0).edit().clear().commit()
        restart()
        click("允許通知")
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        step()
        assertFalse(shown("允許通知"))
        restart()
        waitFor("電郵地址")
        assertFalse(shown("允許通知"))
    }

    // A wrong password shows the server's message and stays; the right one reaches the dashboard.
    @Test
    fun signInReachesDashboard() {
        ApiServer.createAccount(email, "secret-pass")
        openPastDisclosure()
        signIn(email, "wrong-pass")
        waitFor("電郵或密碼錯誤")
        assertTrue(shown("電郵地址"))
        retype("密碼", "secret-pass")
        click("登入")
        waitFor("登出")
    }

    // "發送" mails a register code; a wrong code shows the server's message, the mailed one registers and signs in.
    @Test
    fun registerWithEmailedCode() {
        openPastDisclosure()
        click("沒有帳戶？立即註冊")
        type("電郵地址", email)
        click("發送")
        waitFor("驗證碼已發送，10 分鐘內有效")
        val code = ApiServer.lastCode(email, "register")!!
        type("6 位驗證碼", if (code == "000000") "111111" else "000000")
        type("密碼", "secret-pass")
        type("確認密碼", "secret-pass")
        click("註冊並登入")
        waitFor("驗證碼錯誤或已過期")
        assertFalse(ApiServer.hasAccount(email))
        retype("6 位驗證碼", code)
        click("註冊並登入")
        waitFor("登出")
        assertTrue(ApiServer.hasAccount(email))
    }

    // A reset code sets a new password; the new one signs in, the old one no longer does.
    @Test
    fun forgotPasswordSetsNewOne() {
        ApiServer.createAccount(email, "old-pass-1")
        openPastDisclosure()
        click("忘記密碼？")
        type("電郵地址", email)
        click("發送")
        waitFor("驗證碼已發送，10 分鐘內有效")
        type("6 位驗證碼", ApiServer.lastCode(email, "password_reset")!!)
        type("新密碼", "new-pass-2")
        type("確認密碼", "new-pass-2")
        click("重設密碼")
        waitFor("密碼已重設，請使用新密碼登入")
        type("密碼", "old-pass-1")
        click("登入")
        waitFor("電郵或密碼錯誤")
        retype("密碼", "new-pass-2")
        click("登入")
        waitFor("登出")
    }

    // The session survives a restart; an expired access token is refreshed once and the call retried;
    // a refused refresh returns to login; a bearer-only session is exchanged for a token pair.
    @Test
    fun sessionIsKept() {
        openDashboard(email)
        restart()
        waitFor("月付方案")

        val token = store.get("api_token")
        ApiServer.expireAccessTokens()
        ApiServer.grantMembership(email, planName = "年付方案")
        click("重新整理")
        waitFor("年付方案")
        assertNotEquals(token, store.get("api_token"))
        assertEquals(1, ApiServer.sessionCount(email))

        ApiServer.revokeSessions(email)
        click("重新整理")
        waitFor("電郵地址")
        assertNull(store.get("refresh_token"))

        val (bearer, _) = ApiServer.issueTokens(email)
        store.put("api_token", bearer)
        restart()
        waitFor("登出")
        until { store.get("refresh_token") != null }
        assertNotEquals(bearer, store.get("api_token"))
    }

    // "登出" revokes the session on the server, clears it locally, stops the tunnel and shows login.
    @Test
    fun logoutStopsTunnelAndRevokes() {
        openDashboard(email)
        click("連線")
        waitFor("斷開")
        click("登出")
        waitFor("電郵地址")
        assertEquals(0, ApiServer.sessionCount(email))
        assertNull(store.get("api_token"))
        assertFalse(TunnelController.connected.value)
        assertFalse(TunnelController.connectionWanted())
    }

    // A wrong password keeps the dialog with the error; the right one deletes the account and shows login.
    @Test
    fun deleteAccountAfterPassword() {
        openDashboard(email)
        click("刪除帳戶")
        type("目前密碼", "wrong-pass")
        click("永久刪除")
        waitFor("密碼錯誤")
        assertTrue(shown("永久刪除帳戶"))
        assertTrue(ApiServer.hasAccount(email))
        type("目前密碼", "secret-pass")
        click("永久刪除")
        waitFor("電郵地址")
        assertFalse(ApiServer.hasAccount(email))
    }

    // Rules the session rests on: a stored refresh token alone is a session (the first 401 mints the access
    // token); a logout the server already refuses still clears the session and returns to login.
    @Test
    fun refreshTokenAloneAndRefusedLogout() {
        ApiServer.createAccount(email, "secret-pass")
        ApiServer.grantMembership(email)
        openPastDisclosure()
        store.put("refresh_token", ApiServer.issueTokens(email).second)
        restart()
        waitFor("月付方案")
        assertTrue(store.get("api_token") != null)

        ApiServer.revokeSessions(email)
        click("登出")
        waitFor("電郵地址")
        assertNull(store.get("refresh_token"))
    }

    // Rule of the login form: a registration whose passwords differ is stopped on the device.
    @Test
    fun registerNeedsMatchingPasswords() {
        openPastDisclosure()
        click("沒有帳戶？立即註冊")
        type("電郵地址", email)
        type("密碼", "secret-pass")
        type("確認密碼", "secret-pass-2")
        click("註冊並登入")
        waitFor("兩次輸入的密碼不一致")
        assertFalse(ApiServer.hasAccount(email))
    }

    private fun retype(label: String, value: String) {
        compose.onNodeWithText(label).performTextClearance()
        type(label, value)
    }

    private fun until(condition: () -> Boolean) {
        repeat(150) { if (condition()) return; step() }
        throw AssertionError("condition not met; on screen: ${screen()}")
    }
}
