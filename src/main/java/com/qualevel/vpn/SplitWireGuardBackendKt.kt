package com.qualevel.vpn

import android.net.IpPrefix

import java.net.InetAddress

/**
 * A route must be "address/prefix". Android refuses to exclude loopback or wildcard addresses, so
 * those fail early.
 */
private fun validateExcludedRoute(route: String) {
    val separator = route.indexOf('/')
    require(separator > 0) { "無效路由：$route" }

    val address = InetAddress.getByName(route.substring(0, separator))
    require(!address.isLoopbackAddress && !address.isAnyLocalAddress) {
        "Android 不接受排除路由：$route"
    }

    // Fails on a malformed prefix length.
    route.substring(separator + 1).toInt()
}

internal fun androidSafeExcludedRouteValues(
    excludedRoutes: String,
    dnsServers: List<InetAddress>,
): List<String> {
    val dnsRoutes = dnsServers
        .map { dns ->
            val host = requireNotNull(dns.hostAddress).substringBefore('%')
            val prefix = if (dns.address.size == 4) 32 else 128
            "$host/$prefix"
        }

    // Empty pieces from stray commas are dropped and duplicates kept once. The first invalid route
    // throws.
    return (
        excludedRoutes.split(',') +
            SplitWireGuardLocalRoutes.values +
            dnsRoutes
        )
        .asSequence()
        .map(String::trim)
        .filter(String::isNotEmpty)
        .distinct()
        .onEach { route -> validateExcludedRoute(route) }
        .toList()
}

internal fun androidSafeExcludedRoutes(
    excludedRoutes: String,
    dnsServers: List<InetAddress>,
): List<IpPrefix> {
    // Every value passed validation, so the separator is always present.
    return androidSafeExcludedRouteValues(excludedRoutes, dnsServers).map { route ->
        val separator = route.indexOf('/')
        IpPrefix(
            InetAddress.getByName(route.substring(0, separator)),
            route.substring(separator + 1).toInt(),
        )
    }
}
