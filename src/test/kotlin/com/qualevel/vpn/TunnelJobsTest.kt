package com.qualevel.vpn

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.qualevel.vpn.stubs.ApiServer
import com.wireguard.android.backend.GoBackend
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import libXray.LibXray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TunnelJobsTest : AppDriver() {
    // The toggle asks consent, provisions with the account's key and brings WireGuard up in
    // global mode, exit checked (a failing check is shown and stops); the title and subtitle follow.
    // With no node offered, nothing is selected: an error.
    @Test
    fun wireGuardConnectsInGlobalMode() {
        openDashboard()
        click("全域")
        click("連線")
        waitFor("斷開", steps = 300)
        assertEquals(1L, TunnelController.activeNodeID.value)
        assertTrue(shown(" · ↓ ", substring = true))
        val config = TunnelController.store.get("wireguard_config").orEmpty()
        val key = runBlocking { ApiClient(context).tunnelKeyPair() }.privateKey.toBase64()
        assertTrue(config, "PrivateKey = $key" in config && "DNS = 10.66.0.1" in config)
        assertEquals("wireguard", TunnelController.store.get("active_protocol"))
        click("斷開")
        ApiServer.failExitChecks(500)
        click("連線")
        waitFor("節點無法存取目標網絡：出口檢查返回異常狀態", steps = 300)
        waitFor("連線")
        assertFalse(TunnelController.connectionWanted())
        (1L..4L).forEach { ApiServer.setNodeOffered(it, false) }
        restart()
        click("連線")
        waitFor("請選擇可用節點")
    }

    // VLESS in each route mode and WireGuard carried by Xray: the core runs with the mode's
    // routing, the relay starts, the exit check passes through the SOCKS inbound. A failing exit
    // check shows the service's message and queues a report.
    @Test
    fun xrayConnectsInEachRouteMode() {
        openDashboard()
        for ((mode, node) in listOf("全域" to "新加坡 VLESS", "GFW" to "新加坡 VLESS", "內地直連" to "新加坡 VLESS", "內地直連" to "東京 01")) {
            click(mode)
            tap(node)
            waitFor("斷開", steps = 300)
            val config = LibXray.runningConfig!!
            val outbound = config.getJSONArray("outbounds").getJSONObject(0)
            val profile = JSONObject(TunnelController.store.get("xray_profile")!!)
            assertEquals(if (node == "東京 01") "wireguard-xray" else "vless", profile.getString("protocol"))
            assertEquals(mode == "GFW", profile.getString("gfw_rules").isNotEmpty())
            if (node == "東京 01") {
                val peer = outbound.getJSONObject("settings").getJSONArray("peers").getJSONObject(0)
                assertEquals("127.0.0.1:51820", peer.getString("endpoint"))
            } else {
                assertEquals("vless", outbound.getString("protocol"))
            }
            assertTrue(TProxyService.isRunning())
            val routes = listOf("blocked-0001.test", "cn-0001.test", "example.org", "192.0.2.1").map { route(config, it) }
            when (mode) {
                "全域" -> assertEquals(listOf("proxy", "proxy", "proxy", "proxy"), routes)
                "GFW" -> assertEquals(listOf("proxy", "direct", "direct", "direct"), routes)
                else -> assertEquals(listOf("proxy", "direct", "proxy", "direct"), routes)
            }
            click("斷開")
            waitFor("連線")
            step()
        }
        click("全域")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("新加坡 VLESS"))
        compose.onAllNodesWithText("新加坡 VLESS").onLast().performClick()
        while (shadowOf(context as Application).peekNextStartedService() == null) step0()
        ApiServer.stop()
        waitFor("節點未能建立出口連線", steps = 300)
        val report = DiagnosticsDatabase(context).pending().first { it.category == "xray_tunnel" }
        assertEquals("新加坡 VLESS", report.nodeName)
        ApiServer.start()
    }

    // Leaving the screen while Xray connects cancels the connect: no timeout or failure is shown or queued.
    @Test
    fun leavingWhileXrayConnectsIsNoFailure() {
        openDashboard()
        click("全域")
        tap("新加坡 VLESS")
        while (shadowOf(context as Application).peekNextStartedService() == null) step0()
        scenario!!.close()
        while (lifecycle.isLocked) step0()
        repeat(5) { step0() }
        assertEquals(null, TunnelController.error.value)
        assertTrue(DiagnosticsDatabase(context).pending().none { it.category == "tunnel_connect" })
    }

    // Tapping another node switches to it; the toggle disconnects; while a connection is
    // wanted but down, the toggle reads 停止 and stops it.
    @Test
    fun switchDisconnectAndStop() {
        openDashboard()
        click("全域")
        click("連線")
        waitFor("斷開", steps = 300)
        val states = Collections.synchronizedList(mutableListOf<Boolean>())
        val watcher = CoroutineScope(Dispatchers.Unconfined).launch { TunnelController.connected.collect { states += it } }
        tap("新加坡 VLESS")
        waitFor("斷開", steps = 300)
        assertEquals(2L, TunnelController.activeNodeID.value)
        assertTrue(states.toString(), states.contains(false))
        TProxyService.stop()
        waitFor("停止", steps = 300)
        assertTrue(shown("正在等待可用線路"))
        click("停止")
        waitFor("連線")
        assertFalse(TunnelController.connectionWanted())
        watcher.cancel()
    }

    // Taps a node in the list (its name may also be the title above).
    private fun tap(node: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(node))
        compose.onAllNodesWithText(node).onLast().performClick()
        step()
    }

    // With a connection wanted, supervisor passes fail over to the best reachable node,
    // return to the preferred node after three stable probes, skip a failed node for 120 s and keep
    // to the preferred node's route policy; the always-on start runs a pass.
    @Test
    fun supervisorKeepsTheConnection() {
        openDashboard()
        click("全域")
        click("連線")
        waitFor("斷開", steps = 300)
        ApiServer.setProbeOpen(3, false)
        ApiServer.setNodeOffered(1, false)
        pass()
        assertEquals(2L, TunnelController.activeNodeID.value)
        ApiServer.setNodeOffered(1, true)
        ApiServer.setProbeOpen(3, true)
        pass()
        assertEquals(2L, TunnelController.activeNodeID.value)
        repeat(2) { if (TunnelController.activeNodeID.value != 1L) pass() }
        assertEquals(1L, TunnelController.activeNodeID.value)
        runBlocking { TunnelController.disconnect(stopMaintenance = false) }
        // Always-on: the system starts the service with no intent of the app.
        Robolectric.buildService(GoBackend.VpnService::class.java).create().get().onStartCommand(null, 0, 1)
        repeat(300) { if (!TunnelController.connected.value) step() }
        while (supervisor.isLocked) step()
        assertEquals(1L, TunnelController.activeNodeID.value)
        ApiServer.failNodeConnect(1, 503)
        ApiServer.setNodeOffered(2, false)
        runBlocking { TunnelController.disconnect(stopMaintenance = false) }
        pass()
        waitFor("停止")
        ApiServer.failNodeConnect(1, null)
        pass()
        assertFalse(TunnelController.connected.value)
        assertEquals(0L, TunnelController.activeNodeID.value)
    }

    // The three route datasets are stored with their ETags, kept on 304 and on an invalid
    // download; with no cache and no server the bundled lists serve, and the domain list (which has
    // none) fails, shown when connecting.
    @Test
    fun routeDataIsCachedAndFallsBack() {
        openDashboard()
        val api = ApiClient(context)
        val routes = RouteDatabase(context)
        ApiServer.stop()
        val bundledRules = api.refreshedGFWRules()
        assertEquals(context.assets.open("gfw_domains.txt").reader().readText().trim(), bundledRules)
        assertTrue(runCatching { api.refreshedMainlandRoutes() }.exceptionOrNull()!!.message!!.startsWith("內地域名路由不可用"))
        assertEquals(listOf("bundled", "bundled", null), datasets.map { routes.etag(it.first) })
        ApiServer.start()
        ApiServer.setDataset("china-domains", "full:x")
        restart()
        click("內地直連")
        tap("新加坡 VLESS")
        waitFor("內地域名路由不可用", substring = true, steps = 300)
        ApiServer.setDataset("china-domains", null)
        api.refreshedGFWRules()
        api.refreshedMainlandRoutes()
        for ((dataset, file) in datasets) assertEquals(etag(File(root, file).readBytes()), routes.etag(dataset))
        val cachedRules = bundledRules.replace("+blocked-0001.test", "+blocked-0000.test")
        routes.replace("gfw", cachedRules.lines(), routes.etag("gfw")!!)
        assertEquals(cachedRules, api.refreshedGFWRules())
        ApiServer.setDataset("gfw", "+Invalid.test")
        ApiServer.setDataset("china", "192.0.2.0/33")
        assertEquals(cachedRules, api.refreshedGFWRules())
        api.refreshedMainlandRoutes()
        assertEquals(etag(File(root, datasets[1].second).readBytes()), routes.etag("china_ip"))
        click("全域")
    }

    private val root = File(System.getProperty("stub.project.dir") ?: ".")

    private val datasets = listOf(
        "gfw" to "src/main/assets/gfw_domains.txt",
        "china_ip" to "src/main/assets/china_cidrs.txt",
        "china_domain" to "stubs/data/china_domains.txt",
    )

    private fun etag(body: ByteArray) =
        "\"" + MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }.take(32) + "\""

    // Passes of the supervisor's own loop (or the always-on start) may be running: a pass waits for them.
    private val supervisor = TunnelController::class.java.getDeclaredField("supervisorMutex").apply { isAccessible = true }.get(null) as Mutex

    private val lifecycle = TunnelController::class.java.getDeclaredField("lifecycleMutex").apply { isAccessible = true }.get(null) as Mutex

    // One supervisor pass, run as the supervisor's loop would, while the host plays its part.
    private fun pass() {
        while (supervisor.isLocked) step()
        val pass = thread { runBlocking { TunnelController.maintainConnection() } }
        while (pass.isAlive) step()
        step()
    }

    private fun step0() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    // The outbound Xray's routing gives a name or address: the first rule listing it, else the catch-all.
    private fun route(config: JSONObject, target: String): String {
        val rules = config.getJSONObject("routing").getJSONArray("rules")
        for (index in 0 until rules.length()) {
            val rule = rules.getJSONObject(index)
            if (rule.has("inboundTag")) continue
            val listed = rule.optJSONArray("domain") ?: rule.optJSONArray("ip") ?: return rule.getString("outboundTag")
            val names = setOf("domain:$target", "$target/32")
            if ((0 until listed.length()).any { listed.getString(it) in names }) return rule.getString("outboundTag")
        }
        error("no route for $target")
    }
}
