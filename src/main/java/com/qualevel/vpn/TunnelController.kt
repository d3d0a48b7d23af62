package com.qualevel.vpn

import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

object TunnelController {
    private suspend fun connectProfile(profile: ProvisionedTunnel) {
        check(connectionWanted()) { "使用者已停止 VPN 連線" }
        // The old error is cleared so a stale message does not fail the new wait loop at once.
        mutableError.value = null
        mutableUnderlyingNetwork.value = selectUnderlyingNetwork(appContext).label
        val xray = profile.protocol == "vless" || profile.protocol == "wireguard-xray"
        val activeProtocol = store.get("active_protocol")
        when {
            // Moving from any WireGuard variant to Xray takes the tunnel down first. Xray to Xray
            // skips teardown; the new profile goes to the running service.
            xray && activeProtocol != null && activeProtocol != "xray" -> {
                runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
                updateConnected(false)
            }
            !xray && activeProtocol == "xray" -> {
                stopXrayService(); updateConnected(false); delay(350)
            }
            // Switching between WireGuard variants also takes the tunnel down, while the same
            // protocol is brought up again with the new config.
            !xray && activeProtocol != null && activeProtocol != profile.protocol -> {
                runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
                updateConnected(false)
            }
        }
        if (!xray) {
            val configuration = Config.parse(profile.config.byteInputStream())
            try {
                if (profile.protocol == "wireguard-split") {
                    // This check sits inside the try, so it gets the same teardown and error
                    // reporting.
                    check(android.os.Build.VERSION.SDK_INT >= 33) { "目前 Android 版本不支援原生排除路由" }
                    splitBackend.start(tunnel, configuration, profile.routes)
                } else {
                    backend.setState(tunnel, Tunnel.State.UP, configuration)
                }
                // State is stored only after the tunnel is up, so a failed start leaves earlier
                // values in place.
                store.put("wireguard_config", profile.config)
                store.put("active_protocol", profile.protocol)
                store.put("route_mode", profile.routeMode)
                if (profile.protocol == "wireguard-split") store.put("wireguard_split_routes", profile.routes) else store.remove("wireguard_split_routes")
                updateConnected(true)
            } catch (error: Throwable) {
                runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
                val message = error.message ?: "WireGuard 連線失敗"
                mutableError.value = message
                updateConnected(false)
                throw IllegalStateException(message, error)
            }
        } else {
            val vpnProfile = JSONObject().put("protocol", profile.protocol).put("config", profile.config)
                .put("node", profile.nodeName).put("routes", profile.routes)
                .put("dns", profile.dns).put("route_policy", profile.routePolicy)
                .put("gfw_rules", profile.gfwRules).put("route_mode", profile.routeMode).toString()
            store.put("xray_profile", vpnProfile)
            store.put("active_protocol", "xray")
            store.put("route_policy", profile.routePolicy)
            store.put("route_mode", profile.routeMode)
            // Connected is cleared before the service starts, so the wait loop ends only on the
            // service's own report.
            updateConnected(false)
            appContext.startForegroundService(android.content.Intent(appContext, XrayVpnService::class.java).setAction("com.qualevel.vpn.XRAY_START").putExtra("profile", vpnProfile))
            try {
                // Wait until the Xray service reports a connection or an error.
                withTimeout(20_000) {
                    while (!mutableConnected.value) {
                        mutableError.value?.let { error(it) }
                        delay(100)
                    }
                }
            } catch (timeout: Throwable) {
                // An error reported by the service ends the wait early via error(it); it is
                // rethrown unchanged, and only a real timeout gets the timeout message and a
                // service stop.
                if (mutableError.value != null) throw timeout
                onXrayFailure("VPN 連線逾時，請檢查節點網絡或查看錯誤日誌")
                stopXrayService()
                error("VPN 連線逾時，請檢查節點網絡或查看錯誤日誌")
            }
        }
        // Both branches throw on failure, so the node is recorded only after a successful connect.
        store.put("active_node_id", profile.nodeID.toString())
        mutableActiveNodeID.value = profile.nodeID
    }

    private suspend fun disconnectTunnel() {
        if (store.get("active_protocol") == "xray") stopXrayService()
        else backend.setState(tunnel, Tunnel.State.DOWN, null)
        store.remove("wireguard_config"); store.remove("xray_profile")
        store.remove("active_protocol")
        store.remove("wireguard_split_routes")
        store.remove("route_policy")
        store.remove("active_node_id")
        mutableActiveNodeID.value = 0
        mutableError.value = null
        updateConnected(false)
    }
}
