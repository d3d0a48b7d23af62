package com.qualevel.vpn

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.qualevel.vpn.stubs.ApiServer
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardJobsTest : AppDriver() {
    private val email = "user@example.test"
    private val gib = 1024L * 1024 * 1024

    // The no-service card, then the membership card and the nodes with their latencies; reload.
    @Test
    fun dashboardShowsMembershipNodesAndReloads() {
        openDashboard(member = false)
        waitFor("尚未開通服務")
        ApiServer.grantMembership(email, "月付方案", days = 30, trafficBytes = 10 * gib, trafficUsed = 5 * gib / 2)
        val until = Instant.ofEpochMilli(System.currentTimeMillis() + 30 * 86_400_000L).toString().take(10)
        restart()
        waitFor("剩餘 7.5 GB")
        listOf("月付方案", "服務有效期至 $until", "設備 0/3", "可用節點 · 4").forEach { assertShown(it) }
        // Every row shows its node's measured latency; the last node's probe port does not answer.
        waitFor(" ms", substring = true)
        for (name in listOf("東京 01", "新加坡 VLESS", "上海回國", "洛杉磯 01")) {
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name))
            step()
            val latency = if (name == "洛杉磯 01") hasText("--") else hasText(" ms", substring = true)
            compose.onNode(hasText(name) and latency).assertExists()
        }
        ApiServer.grantMembership(email, "年付方案", trafficBytes = 0)
        click("重新整理")
        waitFor("不限流量")
        assertShown("年付方案")
    }

    // A priced plan through a channel opens the cashier, is polled until paid and reloads the
    // membership; with no channels the notice shows; a free plan activates at once.
    @Test
    fun buyAndRenew() {
        openDashboard(member = false)
        click("查看服務計劃")
        listOf("開通會員", "月付方案", "CNY 30.00", "年付方案", "CNY 288.00", "支付寶", "微信支付").forEach { assertShown(it) }
        click("季付方案")
        click("微信支付")
        click("去付款")
        waitFor("服務端正在主動查詢付款結果")
        val orderNo = ApiServer.orderNumbers(email).single()
        assertShown("訂單 $orderNo")
        assertShown("CNY 80.00 · 微信支付")
        val cashier = startedActivity()
        assertEquals(Intent.ACTION_VIEW, cashier?.action)
        assertEquals("https://api.vpn-service.example/pay/$orderNo", cashier?.dataString)
        ApiServer.markOrderPaid(orderNo)
        waitFor("續費", steps = 60)
        assertShown("季付方案")
        assertFalse(shown("服務端正在主動查詢付款結果"))

        ApiServer.addPlan("體驗方案", 0)
        ApiServer.clearPaymentChannels()
        click("重新整理")
        click("續費")
        waitFor("後台尚未開啟付款方式，請聯絡客戶服務。")
        click("體驗方案")
        click("立即開通")
        repeat(50) { if (shown("立即開通")) step() }
        assertFalse(shown("立即開通"))
        waitFor("體驗方案")
        assertEquals(2, ApiServer.orderNumbers(email).size)
        assertNull(startedActivity())
    }

    // The three route modes change and are remembered across a restart; locked while connected.
    @Test
    fun routeModeIsRememberedAndLockedWhileConnected() {
        openDashboard()
        waitFor("所有流量通過 VPN")
        click("GFW")
        waitFor("GFW 列表走 VPN，其他流量直連")
        assertEquals("bypass_china", TunnelController.routeMode("global"))
        click("內地直連")
        restart()
        waitFor("內地域名與 IP 直連，其他流量走 VPN")
        assertEquals("china_direct", TunnelController.routeMode("global"))
        click("全域")
        waitFor("所有流量通過 VPN")
        click("連線")
        waitFor("斷開", steps = 300)
        for (mode in listOf("全域", "GFW", "內地直連")) compose.onNodeWithText(mode).assertIsNotEnabled()
        compose.onNodeWithText("GFW").performClick()
        step()
        assertEquals("global", TunnelController.routeMode("bypass_china"))
    }

    // loadNodes chooses the first plan and channel by default; a pending order found at a later start
    // is offered again, and its cashier reopens.
    @Test
    fun defaultSelectionsAndPendingOrderAfterRestart() {
        openDashboard(member = false)
        click("查看服務計劃")
        click("去付款")
        waitFor("CNY 30.00 · 支付寶")
        val orderNo = ApiServer.orderNumbers(email).single()
        startedActivity()
        restart()
        click("繼續付款 / 檢查結果")
        waitFor("訂單 $orderNo")
        click("打開付款頁面")
        assertEquals("https://api.vpn-service.example/pay/$orderNo", startedActivity()?.dataString)
    }

    private fun assertShown(text: String) {
        if (!shown(text)) throw AssertionError("not shown: $text; on screen: ${screen()}")
    }

    private fun startedActivity(): Intent? {
        var intent: Intent? = null
        scenario!!.onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent
    }
}
