/*
 * Sends the device's WireGuard public key to the chosen node through /client/connect and turns the
 * reply into a ProvisionedTunnel. The protocol comes from the node's reply. For vless, the
 * server's xray URI is returned as is. For any other protocol, a WireGuard configuration is built
 * here with the locally generated private key. The route mode decides the DNS servers, whether GFW
 * CIDRs are fetched and whether mainland routes are refreshed.
 */
package com.qualevel.vpn

import android.os.Build

import com.wireguard.crypto.KeyPair

import org.json.JSONObject

internal fun ApiClient.provisionTunnel(
        node: VpnNode,
        keyPair: KeyPair,
        routeMode: String,
    ): ProvisionedTunnel {
        val publicKey = keyPair.publicKey.toBase64()
        val response =
            request(
                "/client/connect",
                "POST",
                JSONObject()
                    .put("node_id", node.id)
                    .put("name", "${Build.MANUFACTURER} ${Build.MODEL}")
                    .put("platform", "android")
                    .put("client_id", deviceID())
                    .put("installation_id", deviceID())
                    .put("public_key", publicKey),
            )
        val device = response.getJSONObject("device")
        val remote = response.getJSONObject("node")
        val protocol = remote.optString("protocol", node.protocol)
        val global = routeMode == "global"
        // The reply's policy falls back to the node's own value. Anything other than international
        // or china_return then becomes international, so a policy of "custom" ends as
        // "international".
        val routePolicy = remote.optString("route_policy", node.routePolicy)
            .takeIf { policy -> policy == "international" || policy == "china_return" }
            ?: "international"
        // Only bypass_china carries GFW CIDRs; every other mode passes an empty string.
        val gfwCidrs =
            if (routeMode == "bypass_china") {
                refreshedGFWRules()
            } else {
                ""
            }
        // Called only for china_direct, and its return value is not used here.
        if (routeMode == "china_direct") {
            refreshedMainlandRoutes()
        }
        val dnsServers =
            if (global) {
                remote.optString("dns", "114.114.114.114")
            } else {
                systemDNSServers()
            }
        if (protocol == "vless") {
            return ProvisionedTunnel(
                node.id,
                "vless",
                remote.getString("xray_uri"),
                remote.getString("name"),
                "",
                dnsServers,
                routePolicy,
                gfwCidrs,
                routeMode,
            )
        }
        val addresses =
            arrayOf(
                    device.getString("assigned_ip"),
                    device.optString("assigned_ipv6"),
                )
                .filterNot(String::isBlank)
                .joinToString(", ")
        val wireGuardDnsServers = nativeWireGuardDNSServers(dnsServers)
        val configuration =
            buildString {
                appendLine("[Interface]")
                appendLine("PrivateKey = ${keyPair.privateKey.toBase64()}")
                appendLine("Address = $addresses")
                appendLine("DNS = $wireGuardDnsServers")
                appendLine("MTU = 1280")
                appendLine()
                appendLine("[Peer]")
                appendLine("PublicKey = ${remote.getString("public_key")}")
                appendLine("Endpoint = ${remote.getString("host")}:${remote.getInt("port")}")
                // Sends all IPv4 and IPv6 traffic to the peer.
                appendLine("AllowedIPs = 0.0.0.0/0, ::/0")
                appendLine("PersistentKeepalive = 25")
            }
        // Non-global modes get the same configuration but are tagged wireguard-xray instead of
        // wireguard.
        return ProvisionedTunnel(
            node.id,
            if (global) "wireguard" else "wireguard-xray",
            configuration,
            remote.getString("name"),
            "",
            dnsServers,
            routePolicy,
            gfwCidrs,
            routeMode,
        )
    }
