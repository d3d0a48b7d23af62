package com.qualevel.vpn

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject

private const val SOCKS_INBOUND_TAG = "atlas-socks"
private const val DNS_TAG = "atlas-dns"
private const val FAKE_IPV4_POOL = "198.18.0.0/15"
private const val FAKE_IPV6_POOL = "fc00::/18"

/** An address in URI/endpoint form: IPv6 in brackets. */
private fun hostLiteral(address: InetAddress): String {
    val host = requireNotNull(address.hostAddress).substringBefore('%')
    return if (address is Inet6Address) "[$host]" else host
}

private val IPV4_LITERAL = Regex("^[0-9]{1,3}(?:\\.[0-9]{1,3}){3}$")
private val IPV6_LITERAL = Regex("^[0-9a-fA-F:.]+$")

/** An IPv4 or IPv6 literal (a scoped one, with "%", is not). */
internal fun isIPLiteral(host: String): Boolean =
    host.matches(IPV4_LITERAL) || (':' in host && host.matches(IPV6_LITERAL))

/** Resolves a host name, preferring IPv4; an IP literal is kept as it is. */
private fun resolvedHost(host: String, resolver: (String) -> Array<InetAddress>): String {
    val bare = host.removePrefix("[").removeSuffix("]")
    if (isIPLiteral(bare)) return host
    val addresses = resolver(bare)
    val address = addresses.firstOrNull { it is Inet4Address } ?: addresses.firstOrNull()
        ?: error("節點域名無法解析：$bare")
    return hostLiteral(address)
}

/**
 * The vless:// share link with its server name replaced by a resolved address, so Xray needs no
 * DNS lookup to reach the node. For TLS and REALITY the name stays as the SNI.
 */
fun resolvedVLESSURI(uri: String, resolver: (String) -> Array<InetAddress>): String {
    val link = uri.trim()
    require(link.startsWith("vless://", ignoreCase = true)) { "VLESS 節點地址無效" }
    val authorityStart = "vless://".length
    val authorityEnd = link.indexOfAny(charArrayOf('/', '?', '#'), authorityStart).takeIf { it >= 0 } ?: link.length
    val authority = link.substring(authorityStart, authorityEnd)
    val hostStart = authority.lastIndexOf('@') + 1
    val portSeparator = authority.lastIndexOf(':').takeIf { it > hostStart && authority[it - 1] != ':' && !authority.endsWith(']') }
    val host = authority.substring(hostStart, portSeparator ?: authority.length)
    require(host.isNotBlank()) { "VLESS 節點地址無效" }
    val address = resolvedHost(host, resolver)
    if (address == host) return link
    val rest = link.substring(authorityEnd)
    val fragment = rest.substringAfter('#', "").let { if ('#' in rest) "#$it" else "" }
    val beforeFragment = rest.substringBefore('#')
    val path = beforeFragment.substringBefore('?')
    val query = beforeFragment.substringAfter('?', "")
    val parameters = query.split('&').filter(String::isNotBlank).associate {
        it.substringBefore('=').lowercase() to it.substringAfter('=', "")
    }
    val security = parameters["security"].orEmpty().lowercase()
    // With an address in place of the name, TLS and REALITY still need the name as SNI.
    val newQuery = if ((security == "tls" || security == "reality") && parameters["sni"].isNullOrBlank()) {
        listOf(query, "sni=${host.removePrefix("[").removeSuffix("]")}").filter(String::isNotBlank).joinToString("&")
    } else {
        query
    }
    return "vless://" + authority.substring(0, hostStart) + address +
        authority.substring(portSeparator ?: authority.length) + path +
        (if (newQuery.isNotEmpty()) "?$newQuery" else "") + fragment
}

/** A WireGuard "host:port" endpoint with the host resolved. */
fun resolvedWireGuardEndpoint(endpoint: String, resolver: (String) -> Array<InetAddress>): String {
    val value = endpoint.trim()
    val separator = value.lastIndexOf(':')
    require(separator > 0 && (!value.startsWith("[") || value[separator - 1] == ']')) { "WireGuard 節點地址無效：$value" }
    val port = value.substring(separator + 1).toIntOrNull()
    require(port != null && port in 1..65535) { "WireGuard 節點地址無效：$value" }
    return "${resolvedHost(value.substring(0, separator), resolver)}:$port"
}

/**
 * The DNS server handed to the TUN: the network's first IPv4 server, else its first unscoped
 * IPv6 one, else the fallback (ApiClient's when that is blank).
 */
fun selectTunnelDNSServer(servers: List<String>, fallback: String): String =
    servers.firstOrNull { isIPLiteral(it) && ':' !in it }
        ?: servers.firstOrNull { isIPLiteral(it) }
        ?: fallback.ifBlank { ApiClient.FALLBACK_SYSTEM_DNS }

/**
 * The resolver for Xray's own lookups on the physical network: the network's first server, which
 * may be a scoped link-local IPv6 address, else the fallback (ApiClient's when that is blank).
 */
fun selectBootstrapDNSServer(servers: List<String>, fallback: String): String =
    servers.firstOrNull { isIPLiteral(it.substringBefore('%')) }
        ?: fallback.ifBlank { ApiClient.FALLBACK_SYSTEM_DNS }

/** "address:53", with IPv6 in brackets, as a dial address for LibXray.setDNS. */
fun dnsEndpoint(server: String): String = if (':' in server) "[$server]:53" else "$server:53"

/** The loopback SOCKS5 inbound that hev-socks5-tunnel relays the TUN to. */
fun configureSocksInbound(config: JSONObject, port: Int, user: String, pass: String) {
    val inbounds = config.optJSONArray("inbounds") ?: JSONArray().also { config.put("inbounds", it) }
    inbounds.put(
        JSONObject()
            .put("tag", SOCKS_INBOUND_TAG)
            .put("listen", "127.0.0.1")
            .put("port", port)
            .put("protocol", "socks")
            .put(
                "settings",
                JSONObject()
                    .put("auth", "password")
                    .put("accounts", JSONArray().put(JSONObject().put("user", user).put("pass", pass)))
                    .put("udp", true)
            )
            // TLS/HTTP names are read, and fake addresses mapped back to their names, so the
            // domain rules apply.
            .put(
                "sniffing",
                JSONObject()
                    .put("enabled", true)
                    .put("destOverride", JSONArray(listOf("http", "tls") + listOfNotNull("fakedns".takeIf { config.has("fakedns") })))
            )
    )
}

private fun fakeDNSPools(): JSONArray = JSONArray()
    .put(JSONObject().put("ipPool", FAKE_IPV4_POOL).put("poolSize", 65535))
    .put(JSONObject().put("ipPool", FAKE_IPV6_POOL).put("poolSize", 65535))

private fun dnsServer(address: String, domains: JSONArray): JSONObject =
    JSONObject().put("address", address).put("port", 53).put("domains", domains)

/**
 * DNS for bypass_china: GFW-listed names get fake addresses (so they are proxied by name); the
 * listed exceptions and every other name are resolved by the network's DNS server.
 */
fun configureSelectiveFakeDNS(config: JSONObject, proxyDomains: JSONArray, directDomains: JSONArray, dns: String) {
    val servers = JSONArray()
    if (directDomains.length() > 0) servers.put(dnsServer(dns, directDomains))
    servers.put(JSONObject().put("address", "fakedns").put("domains", proxyDomains))
    servers.put(dns)
    config.put("fakedns", fakeDNSPools())
    config.put("dns", JSONObject().put("tag", DNS_TAG).put("servers", servers))
}

/** Routing for bypass_china: GFW names through the proxy, their exceptions and the rest direct. */
fun gfwRoutingConfig(proxyDomains: JSONArray, directDomains: JSONArray): JSONObject {
    val rules = JSONArray()
        .put(dnsQueryRule())
        .put(JSONObject().put("type", "field").put("inboundTag", JSONArray(listOf(DNS_TAG))).put("outboundTag", "direct"))
    if (directDomains.length() > 0) {
        rules.put(JSONObject().put("type", "field").put("domain", directDomains).put("outboundTag", "direct"))
    }
    rules.put(JSONObject().put("type", "field").put("domain", proxyDomains).put("outboundTag", "proxy"))
    rules.put(JSONObject().put("type", "field").put("ip", JSONArray(listOf(FAKE_IPV4_POOL, FAKE_IPV6_POOL))).put("outboundTag", "proxy"))
    rules.put(JSONObject().put("type", "field").put("network", "tcp,udp").put("outboundTag", "direct"))
    return JSONObject().put("domainStrategy", "AsIs").put("rules", rules)
}

/** DNS for global mode: every name gets a fake address and is proxied by name. */
fun configureGlobalFakeDNS(config: JSONObject) {
    config.put("fakedns", fakeDNSPools())
    config.put("dns", JSONObject().put("tag", DNS_TAG).put("servers", JSONArray().put("fakedns")))
}

/** DNS for china_direct: names are resolved by the network's DNS server, mainland names first. */
fun configureMainlandDirectDNS(config: JSONObject, directDomains: JSONArray, dns: String) {
    config.put(
        "dns",
        JSONObject()
            .put("tag", DNS_TAG)
            .put("servers", JSONArray().put(dnsServer(dns, directDomains)).put(dns))
    )
}

/** Routing for china_direct: mainland names and addresses direct, the rest through the proxy. */
fun mainlandDirectRoutingConfig(directDomains: JSONArray, directCIDRs: JSONArray): JSONObject =
    JSONObject()
        .put("domainStrategy", "IPIfNonMatch")
        .put(
            "rules",
            JSONArray()
                .put(dnsQueryRule())
                .put(JSONObject().put("type", "field").put("inboundTag", JSONArray(listOf(DNS_TAG))).put("outboundTag", "direct"))
                .put(JSONObject().put("type", "field").put("domain", directDomains).put("outboundTag", "direct"))
                .put(JSONObject().put("type", "field").put("ip", directCIDRs).put("outboundTag", "direct"))
                .put(JSONObject().put("type", "field").put("network", "tcp,udp").put("outboundTag", "proxy"))
        )

/** DNS queries arriving from the TUN go to Xray's DNS. */
private fun dnsQueryRule(): JSONObject = JSONObject()
    .put("type", "field")
    .put("inboundTag", JSONArray(listOf(SOCKS_INBOUND_TAG)))
    .put("network", "tcp,udp")
    .put("port", 53)
    .put("outboundTag", "dns-out")

/**
 * Keeps only the outbounds of a config converted from share links; the service writes its own
 * log, inbound, DNS and routing.
 */
object XrayConfigSanitizer {
    fun sanitize(config: JSONObject): JSONObject =
        JSONObject().put("outbounds", config.optJSONArray("outbounds") ?: JSONArray())
}
