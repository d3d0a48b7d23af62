package com.qualevel.vpn

import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules the tunnel jobs rest on, where a slip would pass the job tests unnoticed.
@RunWith(RobolectricTestRunner::class)
class TunnelRulesTest {
    private val v4 = InetAddress.getByName("192.0.2.7")
    private val v6 = InetAddress.getByName("2001:db8::7")

    private fun fails(block: () -> Unit) = assertTrue(runCatching(block).isFailure)

    // Node names are resolved (IPv4 first) so Xray needs no DNS; TLS keeps the name as SNI.
    @Test
    fun nodeAddressesAreResolved() {
        val resolver = { _: String -> arrayOf(v6, v4) }
        assertEquals(
            "vless://id@192.0.2.7:443?security=tls&type=tcp&sni=sg.example#sg",
            resolvedVLESSURI("vless://id@sg.example:443?security=tls&type=tcp#sg", resolver),
        )
        assertEquals("vless://id@[${v6.hostAddress}]:443?sni=x", resolvedVLESSURI("vless://id@sg.example:443?sni=x") { arrayOf(v6) })
        assertEquals("vless://id@[2001:db8::1]:443", resolvedVLESSURI("vless://id@[2001:db8::1]:443", resolver))
        assertEquals("192.0.2.7:51820", resolvedWireGuardEndpoint("jp.example:51820", resolver))
        assertEquals("[2001:db8::1]:51820", resolvedWireGuardEndpoint("[2001:db8::1]:51820", resolver))
        fails { resolvedWireGuardEndpoint("jp.example:0", resolver) }
        fails { resolvedWireGuardEndpoint("jp.example", resolver) }
        fails { resolvedVLESSURI("vmess://id@sg.example:443", resolver) }
    }

    // The TUN gets an unscoped server, IPv4 first; Xray's own lookups may use a scoped one.
    @Test
    fun dnsServersAreChosen() {
        val servers = listOf("fe80::1%wlan0", "2001:db8::53", "192.0.2.53")
        assertEquals("192.0.2.53", selectTunnelDNSServer(servers, ""))
        assertEquals("2001:db8::53", selectTunnelDNSServer(servers.dropLast(1), ""))
        assertEquals(ApiClient.FALLBACK_SYSTEM_DNS, selectTunnelDNSServer(servers.take(1), ""))
        assertEquals("fe80::1%wlan0", selectBootstrapDNSServer(servers, ""))
        assertEquals("[2001:db8::53]:53", dnsEndpoint("2001:db8::53"))
    }

    // bypass_china: listed exceptions go direct before the proxied names, fake DNS is sniffed;
    // china_direct resolves for real, so no fake DNS is sniffed.
    @Test
    fun xrayRoutingRules() {
        val proxy = JSONArray(listOf("domain:a.test"))
        val direct = JSONArray(listOf("domain:b.a.test"))
        val gfw = JSONObject()
        configureSelectiveFakeDNS(gfw, proxy, direct, "192.0.2.53")
        configureSocksInbound(gfw, 1080, "u", "p")
        val sniffed = gfw.getJSONArray("inbounds").getJSONObject(0).getJSONObject("sniffing").getJSONArray("destOverride")
        assertEquals("fakedns", sniffed.getString(sniffed.length() - 1))
        val rules = gfwRoutingConfig(proxy, direct).getJSONArray("rules")
        val outbounds = (0 until rules.length()).map { rules.getJSONObject(it) }.filter { it.has("domain") }
            .map { it.getJSONArray("domain").getString(0) to it.getString("outboundTag") }
        assertEquals(listOf("domain:b.a.test" to "direct", "domain:a.test" to "proxy"), outbounds)
        val mainland = JSONObject()
        configureMainlandDirectDNS(mainland, direct, "192.0.2.53")
        configureSocksInbound(mainland, 1080, "u", "p")
        assertFalse("fakedns" in mainland.getJSONArray("inbounds").toString())
    }

    // hev's YAML takes only a valid port and hex credentials.
    @Test
    fun hevConfigChecksItsValues() {
        val hex = "0123456789abcdef0123456789abcdef"
        val config = buildHevTunnelConfig(1080, hex, hex)
        assertTrue("  port: 1080\n" in config && "  username: '$hex'\n" in config && config.endsWith("\n"))
        fails { buildHevTunnelConfig(0, hex, hex) }
        fails { buildHevTunnelConfig(1080, "$hex'", hex) }
        fails { buildHevTunnelConfig(1080, hex, hex.uppercase()) }
    }

    // Excluded routes: blanks and repeats dropped, local networks and the DNS servers added,
    // loopback and malformed routes refused.
    @Test
    fun excludedRoutes() {
        assertEquals(
            listOf("203.0.113.0/24") + SplitWireGuardLocalRoutes.values + listOf("192.0.2.7/32", "${v6.hostAddress}/128"),
            androidSafeExcludedRouteValues("203.0.113.0/24, ,203.0.113.0/24", listOf(v4, v6)),
        )
        fails { androidSafeExcludedRouteValues("127.0.0.0/8", emptyList()) }
        fails { androidSafeExcludedRouteValues("203.0.113.0", emptyList()) }
        fails { androidSafeExcludedRouteValues("203.0.113.0/x", emptyList()) }
    }

    // Mainland lists: 1,000 or more entries; IPs need both families and valid prefixes; domains
    // ascending with a known prefix.
    @Test
    fun mainlandListsAreValidated() {
        val ips = (0 until 999).map { "10.${it / 256}.${it % 256}.0/24" }
        assertTrue(validMainlandCIDRs(ips + "2001:db8::/32"))
        assertFalse(validMainlandCIDRs(ips + "10.9.9.0/24"))
        assertFalse(validMainlandCIDRs(ips + "2001:db8::/129"))
        assertFalse(validMainlandCIDRs(ips.take(500) + "2001:db8::/32"))
        val domains = (1000 until 2000).map { "domain:cn$it.test" }
        assertTrue(validMainlandDomains(domains + "full:www.test"))
        assertFalse(validMainlandDomains(domains.reversed()))
        assertFalse(validMainlandDomains(domains + "keyword:zz"))
        assertFalse(validMainlandDomains(domains.drop(1)))
    }
}
