/*
 * Brings a WireGuard tunnel up inside GoBackend's VPN service, using native routes that exclude
 * chosen prefixes, by reaching GoBackend's private state and native bridge through reflection.
 * start checks OS support and VPN permission, downs any tunnel already up and waits for the
 * service. It then builds a TUN interface with IPv4 and IPv6 default routes minus the excluded
 * prefixes and passes the detached descriptor to the native turn-on call. Finally it writes
 * tunnel, config and handle back into GoBackend so GoBackend's own later calls treat the tunnel as
 * its own. Excluded routes merge a comma-separated string, SplitWireGuardLocalRoutes.values and
 * one host prefix per DNS server, then are trimmed, deduplicated and validated before becoming
 * IpPrefix values.
 */
package com.qualevel.vpn

import android.content.Context
import android.content.Intent
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build

import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.net.InetAddress

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

internal class SplitWireGuardBackend(
    private val context: Context,
    private val backend: GoBackend,
) {
    // Waits until every peer endpoint that has a host has been resolved.
    private fun preResolveEndpoints(config: Config) {
        // Polls up to 10 times, sleeping 1 s between attempts but not after the last, so it gives
        // up after about 9 s; peers with no endpoint are ignored.
        repeat(DNS_RESOLUTION_RETRIES) { attempt ->
            val unresolved = config.peers.firstNotNullOfOrNull { peer ->
                peer.endpoint.orElse(null)?.takeIf { endpoint -> endpoint.resolved.orElse(null) == null }
            }

            if (unresolved == null) return
            if (attempt < DNS_RESOLUTION_RETRIES - 1) {
                Thread.sleep(DNS_RESOLUTION_RETRY_MS)
            }
        }

        error("WireGuard 節點域名無法解析")
    }

    /**
     * get(null) reads vpnService as a static field; the future completes once the service instance
     * exists.
     */
    private fun serviceFuture(): CompletableFuture<GoBackend.VpnService> {
        @Suppress("UNCHECKED_CAST")
        return VPN_SERVICE_FIELD.get(null) as CompletableFuture<GoBackend.VpnService>
    }

    // Mirrors the state GoBackend keeps after bringing a tunnel up itself.
    private fun setBackendState(
        tunnel: Tunnel,
        config: Config,
        handle: Int,
    ) {
        CURRENT_TUNNEL_FIELD.set(backend, tunnel)
        CURRENT_CONFIG_FIELD.set(backend, config)
        CURRENT_HANDLE_FIELD.setInt(backend, handle)
    }

    private fun socketV4(handle: Int): Int {
        return SOCKET_V4_METHOD.invoke(null, handle) as Int
    }

    private fun socketV6(handle: Int): Int {
        return SOCKET_V6_METHOD.invoke(null, handle) as Int
    }

    private fun turnOff(handle: Int): Any? {
        return TURN_OFF_METHOD.invoke(null, handle)
    }

    private fun turnOn(
        tunnelName: String,
        tunFd: Int,
        settings: String,
    ): Int {
        return TURN_ON_METHOD.invoke(null, tunnelName, tunFd, settings) as Int
    }

    @Synchronized
    fun start(
        tunnel: Tunnel,
        config: Config,
        excludedRoutes: String,
    ) {
        // excludeRoute needs API 33, so a non-blank list on older versions is rejected here rather
        // than dropped.
        check(excludedRoutes.isBlank() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            "目前 Android 版本不支援原生排除路由"
        }
        check(VpnService.prepare(context) == null) { "VPN 尚未獲得系統授權" }

        // Any tunnel this backend reports as UP is taken down before its service is reused.
        if (backend.getState(tunnel) == Tunnel.State.UP) {
            backend.setState(tunnel, Tunnel.State.DOWN, null)
        }
        val serviceFuture = serviceFuture()
        // Starting the service completes the future; the get below throws TimeoutException if that
        // takes over 2 s.
        if (!serviceFuture.isDone) {
            context.startService(Intent(context, GoBackend.VpnService::class.java))
        }
        val service = serviceFuture.get(2L, TimeUnit.SECONDS)
        service.setOwner(backend)
        // Fails before any TUN interface exists if an endpoint never resolves.
        preResolveEndpoints(config)

        val builder = service.builder.setSession(tunnel.name)
        config.`interface`.addresses.forEach { address -> builder.addAddress(address.address, address.mask) }
        config.`interface`.dnsServers.forEach { dns -> builder.addDnsServer(dns.hostAddress ?: dns.toString()) }
        // Together with the IPv6 route this sends all traffic into the tunnel; the exclusions
        // below cut holes in it.
        builder.addRoute("0.0.0.0", 0)
        builder.addRoute("::", 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ local routes and DNS-server host routes are excluded even when
            // excludedRoutes is blank, so traffic to those DNS servers leaves through the
            // underlying network.
            androidSafeExcludedRoutes(excludedRoutes, config.`interface`.dnsServers.toList()).forEach { route ->
                builder.excludeRoute(route)
            }
        }
        val physicalNetwork = selectUnderlyingNetwork(context)
        // Falls back to an MTU of 1280 when the config sets none.
        builder.setMtu(config.`interface`.mtu.orElse(1280))
        if (Build.VERSION.SDK_INT >= 29) builder.setMetered(physicalNetwork.metered)
        // Passing null when no physical network was selected lets the system track the default
        // network.
        service.setUnderlyingNetworks(physicalNetwork.network?.let { arrayOf(it) })
        builder.setBlocking(true)

        val tunnelInterface = builder.establish()
            ?: error("Android 無法建立 VPN TUN 介面")

        var handle = -1
        try {
            // detachFd hands the descriptor's ownership to native code, so the close in finally
            // does not close the tunnel's fd.
            handle = turnOn(
                tunnel.name,
                tunnelInterface.detachFd(),
                config.toWgUserspaceString(),
            )
            if (handle < 0) error("WireGuard 啟動失敗（$handle）")

            // Lets GoBackend's own getState and setState see this tunnel as its current one.
            setBackendState(tunnel, config, handle)
            // Protected WireGuard sockets bypass the VPN, so encrypted packets do not loop back
            // into the tunnel.
            service.protect(socketV4(handle))
            service.protect(socketV6(handle))
            tunnel.onStateChange(Tunnel.State.UP)
        } catch (error: Throwable) {
            // handle is still -1 when turnOn never returned; only a non-negative handle names a
            // running native tunnel.
            if (handle >= 0) {
                turnOff(handle)
            }

            service.stopSelf()
            throw error
        } finally {
            tunnelInterface.close()
        }
    }

    private companion object {
        const val DNS_RESOLUTION_RETRIES = 10
        const val DNS_RESOLUTION_RETRY_MS = 1_000L

        // Reflective handles into GoBackend's private state and native bridge.
        val VPN_SERVICE_FIELD = GoBackend::class.java.getDeclaredField("vpnService").apply {
            isAccessible = true
        }
        val CURRENT_TUNNEL_FIELD = GoBackend::class.java.getDeclaredField("currentTunnel").apply {
            isAccessible = true
        }
        val CURRENT_CONFIG_FIELD = GoBackend::class.java.getDeclaredField("currentConfig").apply {
            isAccessible = true
        }
        val CURRENT_HANDLE_FIELD = GoBackend::class.java.getDeclaredField("currentTunnelHandle").apply {
            isAccessible = true
        }
        val TURN_ON_METHOD = GoBackend::class.java.getDeclaredMethod(
            "wgTurnOn",
            String::class.java,
            Int::class.javaPrimitiveType,
            String::class.java,
        ).apply {
            isAccessible = true
        }
        val TURN_OFF_METHOD = GoBackend::class.java.getDeclaredMethod(
            "wgTurnOff",
            Int::class.javaPrimitiveType,
        ).apply {
            isAccessible = true
        }
        val SOCKET_V4_METHOD = GoBackend::class.java.getDeclaredMethod(
            "wgGetSocketV4",
            Int::class.javaPrimitiveType,
        ).apply {
            isAccessible = true
        }
        val SOCKET_V6_METHOD = GoBackend::class.java.getDeclaredMethod(
            "wgGetSocketV6",
            Int::class.javaPrimitiveType,
        ).apply {
            isAccessible = true
        }
    }
}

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
    // Relies on the validation above for a '/' at a positive index; IpPrefix itself throws on an
    // out-of-range length.
    return androidSafeExcludedRouteValues(excludedRoutes, dnsServers).map { route ->
        val separator = route.indexOf('/')
        IpPrefix(
            InetAddress.getByName(route.substring(0, separator)),
            route.substring(separator + 1).toInt(),
        )
    }
}
