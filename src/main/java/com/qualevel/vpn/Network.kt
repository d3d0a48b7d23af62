package com.qualevel.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.security.MessageDigest
import java.util.UUID
import javax.net.SocketFactory
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer

/** One client for the app's API calls; every request goes through AppRequestInterceptor. */
private val apiClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .addInterceptor(AppRequestInterceptor())
        .build()
}

fun changlianAPIClient(): OkHttpClient = apiClient

/** The same client with its sockets and DNS lookups bound to one network. */
fun changlianAPIClient(socketFactory: SocketFactory, dns: Dns): OkHttpClient =
    apiClient.newBuilder()
        .socketFactory(socketFactory)
        .dns(dns)
        .build()

/**
 * Stamps each request with the time it was sent, a one-time nonce and a SHA-256 digest of the
 * method, path, query, time, nonce and body, so a changed or replayed request can be told apart.
 */
object AppRequestSigner {
    fun signed(request: Request): Request {
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val nonce = UUID.randomUUID().toString().replace("-", "")
        val body = Buffer().also { buffer -> request.body?.writeTo(buffer) }.readByteArray()
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update("${request.method}\n${request.url.encodedPath}\n${request.url.encodedQuery.orEmpty()}\n$timestamp\n$nonce\n".toByteArray())
        digest.update(body)
        return request.newBuilder()
            .header("X-Request-Timestamp", timestamp)
            .header("X-Request-Nonce", nonce)
            .header("X-Request-Signature", digest.digest().joinToString("") { "%02x".format(it) })
            .build()
    }
}

/**
 * The physical network under the VPN: a Wi-Fi network with internet when there is one, otherwise
 * the default network (or another non-VPN network with internet). With none, both are null and
 * the label is "系統網路".
 */
@Suppress("DEPRECATION")
fun selectUnderlyingNetwork(context: Context): UnderlyingNetworkSelection {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    fun capabilities(network: Network): NetworkCapabilities? =
        runCatching { connectivity?.getNetworkCapabilities(network) }.getOrNull()
    fun physical(network: Network): Boolean =
        capabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) != true
    fun internet(network: Network): Boolean =
        capabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    val networks = connectivity?.allNetworks.orEmpty().filter { physical(it) && internet(it) }
    val wifi = networks.firstOrNull { network ->
        capabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }
    val network = wifi ?: connectivity?.activeNetwork?.takeIf(::physical) ?: networks.firstOrNull()
    val selected = network?.let(::capabilities)
    val label = when {
        selected == null -> "系統網路"
        selected.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
        selected.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "行動網路"
        selected.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "乙太網路"
        else -> "系統網路"
    }
    val dnsServers = network
        ?.let { runCatching { connectivity?.getLinkProperties(it) }.getOrNull() }
        ?.dnsServers
        ?.mapNotNull { it.hostAddress }
        .orEmpty()
    return UnderlyingNetworkSelection(
        wifi = wifi,
        network = network,
        label = label,
        metered = selected?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false,
        dnsServers = dnsServers,
    )
}

/**
 * The DNS list for a WireGuard "DNS =" line: IP literals only, so names and scoped link-local
 * addresses are dropped; with none left, ApiClient's fallback server.
 */
internal fun nativeWireGuardDNSServers(dns: String): String =
    dns.split(',')
        .map(String::trim)
        .filter(::isIPLiteral)
        .ifEmpty { listOf(ApiClient.FALLBACK_SYSTEM_DNS) }
        .joinToString(", ")

/** Local networks that never go through the split WireGuard tunnel. */
object SplitWireGuardLocalRoutes {
    val values = listOf(
        "10.0.0.0/8",
        "172.16.0.0/12",
        "192.168.0.0/16",
        "169.254.0.0/16",
        "fc00::/7",
        "fe80::/10",
    )
}
