/*
 * Runs an Android VPN service that starts an Xray core through libXray, feeds all device traffic
 * from a TUN interface into the core's local SOCKS inbound through TProxyService, and reports its
 * state by broadcast. Every start, stop, revoke or destroy increments a shared generation counter,
 * and launched work runs on one single-thread dispatcher, so each task compares its generation
 * with the counter to tell whether a newer command has replaced it. A start parses the profile,
 * rewrites an Xray JSON config with routing and a SOCKS inbound that uses random credentials, runs
 * the core, establishes the TUN, starts the forwarder, and probes the proxy before it reports
 * connected. After that, a diagnostics loop watches the forwarder and the core's error log, and
 * any failure or stop tears everything down through stopXrayCore.
 */
package com.qualevel.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern
import libXray.DialerController
import libXray.LibXray
import org.json.JSONArray
import org.json.JSONObject

class XrayVpnService : VpnService() {
    private val serviceJob = SupervisorJob()
    /**
     * Coroutines in this scope run one at a time on the single lifecycle thread, so launched steps
     * never interleave, and SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(serviceJob + XRAY_DISPATCHER)
    /**
     * Each command takes a fresh value. For example, a start gets 1 and a stop then makes it 2:
     * the start's next checkCurrent throws, and its catch skips failure because 2 != 1.
     */
    private val generation = AtomicLong()
    /**
     * Cancelling this job cannot interrupt startTunnel, which has no suspension points, so the
     * generation checks are what actually stop a replaced start.
     */
    private var startJob: Job? = null
    private var diagnosticJob: Job? = null
    /**
     * tunnel and tunnelProxy are set only by startTunnel and cleared only by stopXrayCore.
     */
    private var tunnel: ParcelFileDescriptor? = null
    private var tunnelProxy: TProxyService? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private lateinit var xrayErrorLog: File
    /**
     * Set only after testXray and runXray both succeed; it gates the stopXray call and keeps the
     * diagnostics loop running.
     */
    private var coreRunning = false
    /**
     * These labels are only echoed into crash reports and notifications; they do not drive control
     * flow.
     */
    private var activeNodeName = ""
    private var activeRouteMode = ""
    private var activeProtocol = ""
    private var activeProxyEndpointKind = ""
    private var activeUnderlyingLabel = ""

    companion object {
        const val ACTION_START = "com.qualevel.vpn.XRAY_START"
        const val ACTION_STOP = "com.qualevel.vpn.XRAY_STOP"
        const val ACTION_STATE = "com.qualevel.vpn.XRAY_STATE"
        const val EXTRA_PROFILE = "profile"
        const val EXTRA_STATE = "state"
        const val EXTRA_ERROR = "error"
        const val STATE_CONNECTED = "connected"
        const val STATE_FAILED = "failed"
        const val STATE_DISCONNECTED = "disconnected"
        private const val CHANNEL_ID = "atlas_vpn"
        private const val NOTIFICATION_ID = 51808
        /**
         * Sent as apiVersion in every request that invoke builds.
         */
        private const val XRAY_API_VERSION = 1
        /**
         * Because this is held in the companion, the daemon thread is shared by every service
         * instance for the life of the process.
         */
        private val XRAY_DISPATCHER = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "atlas-xray-lifecycle").apply { isDaemon = true }
        }.asCoroutineDispatcher()
        private const val XRAY_ERROR_LOG_FILE = "xray-error.log"
        /**
         * takeLast counts characters, so a log tail holds at most 12,000 characters.
         */
        private const val MAX_XRAY_ERROR_LOG_BYTES = 12_000
        private const val RUNTIME_DIAGNOSTIC_INTERVAL_MS = 5_000L
        private const val BOOTSTRAP_DNS = ""
        private const val PROXY_VALIDATION_TIMEOUT_MS = 6_000
        /**
         * A probe runs up to three times with a 500 ms pause only between attempts, so there are
         * at most two pauses.
         */
        private const val PROXY_VALIDATION_ATTEMPTS = 3
        private const val PROXY_VALIDATION_RETRY_MS = 500L
        private const val TUNNEL_PROXY_STARTUP_GRACE_MS = 100L
        private val GFW_RULE = ApiClient.GFW_RULE

        /**
         * Matching is substring-based and case-insensitive, so any line containing, for example,
         * "rejected" counts as a failure line.
         */
        private fun isRuntimeFailureLine(line: String): Boolean {
            return line.contains("[Error]", ignoreCase = true) ||
                line.contains("failed", ignoreCase = true) ||
                line.contains("rejected", ignoreCase = true) ||
                line.contains("panic", ignoreCase = true)
        }
    }

    /**
     * protect() exempts each socket the core opens from the VPN's own routes, so core traffic does
     * not loop back into the TUN. The same object is registered for both outgoing and listening
     * sockets.
     */
    private val dialer = object : DialerController {
        override fun protectFd(fd: Long): Boolean = protect(fd.toInt())
    }

    /**
     * The log file path must be set before any start, and the channel must exist before the first
     * startForeground notification.
     */
    override fun onCreate() {
        super.onCreate()
        xrayErrorLog = File(filesDir, XRAY_ERROR_LOG_FILE)
        createNotificationChannel()
        LibXray.registerDialerController(dialer)
        LibXray.registerListenerController(dialer)
        // This runs last, and its first refresh happens synchronously while tunnel is still null,
        // so at that point it only records the network label.
        observeUnderlyingNetwork()
    }

    override fun onDestroy() {
        // If anything is still running, teardown is queued on the lifecycle thread, and the scope
        // is cancelled afterwards only if no newer command has incremented the generation in the
        // meantime.
        val retiredGeneration = generation.incrementAndGet()
        startJob?.cancel()
        if (coreRunning || tunnel != null || tunnelProxy != null) {
            scope.launch {
                stopXrayCore()
                if (generation.get() == retiredGeneration) scope.cancel()
            }
        } else {
            scope.cancel()
        }
        // Errors such as the callback never having been registered are swallowed.
        networkCallback?.let { callback ->
            runCatching {
                getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(callback)
            }
        }
        networkCallback = null
        super.onDestroy()
    }

    /**
     * When the system withdraws VPN permission, stopTunnel runs with a fresh generation, so it
     * broadcasts disconnected and stops the service.
     */
    override fun onRevoke() {
        val retiredGeneration = generation.incrementAndGet()
        startJob?.cancel()
        startJob = scope.launch { stopTunnel(retiredGeneration) }
        super.onRevoke()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs first for every command, stop and invalid ones included, so the service is in
        // the foreground before any further work.
        startForeground(NOTIFICATION_ID, notification("正在建立 VPN 隧道"))
        // Incrementing the generation invalidates any start that is still in flight.
        val commandGeneration = generation.incrementAndGet()
        startJob?.cancel()
        if (intent?.action == ACTION_STOP) {
            startJob = scope.launch { stopTunnel(commandGeneration) }
            return START_NOT_STICKY
        }
        val profile = intent?.getStringExtra(EXTRA_PROFILE)
        if (profile.isNullOrBlank()) {
            startJob = scope.launch { failure(commandGeneration, "VPN 設定不存在，請重新選擇節點") }
            return START_NOT_STICKY
        }
        // An exception from a replaced start is dropped without a report; the newer command's own
        // stopXrayCore releases whatever that start left behind.
        startJob = scope.launch {
            try {
                startTunnel(JSONObject(profile), commandGeneration)
            } catch (error: Throwable) {
                if (generation.get() == commandGeneration) {
                    failure(commandGeneration, "${error.message.orEmpty()}", error)
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * The steps run in a fixed order: release the previous session, pick the network and DNS,
     * build the config, run and verify the core, establish the TUN, start the forwarder, then
     * probe the exit. Any exception propagates to onStartCommand's catch.
     */
    private fun startTunnel(profile: JSONObject, commandGeneration: Long) {
        activeNodeName = profile.optString("node")
        val customGFWRules = profile.optString("gfw_rules")
        // When route_mode is absent, a blank gfw_rules gives "global" and a non-blank one gives
        // "bypass_china". Only "china_direct" is tested below, so either default ends up choosing
        // a branch by whether any rules are left after filtering.
        activeRouteMode = profile.optString(
            "route_mode",
            if (customGFWRules.isBlank()) "global" else "bypass_china"
        )
        activeProtocol = profile.optString("protocol")
        activeProxyEndpointKind = ""
        // The previous core, forwarder and TUN are released before this session claims them.
        stopXrayCore()
        val underlying = selectUnderlyingNetwork(this)
        activeUnderlyingLabel = underlying.label
        // The tunnel DNS server is given to TUN clients and to routing; the bootstrap server goes
        // to LibXray.setDNS for the core's own lookups. Both are chosen from the underlying
        // network's resolvers.
        val tunnelDnsServer = selectTunnelDNSServer(underlying.dnsServers, BOOTSTRAP_DNS)
        val bootstrapDnsServer = selectBootstrapDNSServer(underlying.dnsServers, BOOTSTRAP_DNS)
        // A WireGuard profile is parsed locally with its endpoint resolved. Any other profile is
        // treated as share links, which are resolved, converted to JSON by libXray and then
        // sanitized. Both paths mark the endpoint as pre-resolved.
        val normalized = if (profile.optString("protocol") == "wireguard-xray") {
            val wireGuard = wireGuardConfig(profile.getString("config"), ::resolveWireGuardEndpoint)
            activeProxyEndpointKind = "pre_resolved"
            wireGuard
        } else {
            val links = resolvedVLESSURI(profile.getString("config"), InetAddress::getAllByName)
            activeProxyEndpointKind = "pre_resolved"
            XrayConfigSanitizer.sanitize(
                invoke(
                    "convertShareLinksToXrayJson",
                    JSONObject().put("text", links)
                ).getJSONObject("data")
            )
        }
        val outbounds = normalized.getJSONArray("outbounds")
        if (outbounds.length() <= 0) throw IllegalArgumentException("節點沒有可用出站")
        // sendThrough is removed from every outbound; only index 0 is retagged "proxy", which is
        // the tag the routing rules send traffic to.
        for (index in 0 until outbounds.length()) {
            outbounds.getJSONObject(index).remove("sendThrough")
        }
        outbounds.getJSONObject(0).put("tag", "proxy")
        // Truncating the log means later tails contain only this session's errors.
        xrayErrorLog.writeText("", Charsets.UTF_8)
        normalized.put(
            "log",
            JSONObject()
                .put("loglevel", "warning")
                .put("error", xrayErrorLog.absolutePath)
        )
        // Lines are trimmed and blank lines dropped before the count and format checks below.
        val gfwRules = profile.optString("gfw_rules").lines()
            .map(String::trim)
            .filter(String::isNotBlank)
        val mainlandDomainCount: Int
        val mainlandCIDRCount: Int
        // For example, 999 valid rules fail the range check with IllegalArgumentException, and an
        // empty list falls through to global routing.
        if (activeRouteMode == "china_direct") {
            val repository = RouteDatabase(this)
            val mainlandDomains = repository.load("china_domain").orEmpty()
            val mainlandCIDRs = repository.load("china_ip").orEmpty()
            require(validMainlandDomains(mainlandDomains)) { "本機的內地域名路由無效，請重新同步" }
            require(validMainlandCIDRs(mainlandCIDRs)) { "本機的內地 IP 路由無效，請重新同步" }
            mainlandDomainCount = mainlandDomains.size
            mainlandCIDRCount = mainlandCIDRs.size
            configureMainlandDirectRouting(
                normalized,
                outbounds,
                mainlandDomains,
                mainlandCIDRs,
                tunnelDnsServer
            )
        } else if (gfwRules.isNotEmpty()) {
            mainlandDomainCount = 0
            mainlandCIDRCount = 0
            require(gfwRules.size in 1_000..50_000) { "GFW 分流規則數量無效" }
            require(gfwRules.all(GFW_RULE::matches)) { "GFW 分流規則格式無效" }
            configureGFWRouting(normalized, outbounds, gfwRules, tunnelDnsServer)
        } else {
            mainlandDomainCount = 0
            mainlandCIDRCount = 0
            configureGlobalRouting(normalized, outbounds)
        }
        LibXray.setDNS(dialer, dnsEndpoint(bootstrapDnsServer))

        // The port is found by binding port 0 on loopback. Username and password are separate
        // 32-character hex strings, unique to this session.
        val proxyPort = availableLoopbackPort()
        val socksCredential = randomSocksCredential()
        val socksPassword = randomSocksCredential()
        configureSocksInbound(
            normalized,
            proxyPort,
            socksCredential,
            socksPassword
        )
        // runXray may start the core even if a newer command arrives meanwhile; checkCurrent then
        // throws, and the core is stopped by the newer command's teardown.
        runXray(normalized, commandGeneration)
        checkCurrent(commandGeneration)
        // A successful runXray call is not trusted alone; the core must also report running=true.
        val proxyState = invoke("getXrayState", JSONObject()).optJSONObject("data")
        if (proxyState == null || !proxyState.optBoolean("running")) {
            throw IllegalArgumentException("Xray 核心未進入運行狀態")
        }
        // MTU 1280, a /30 IPv4 and a /126 IPv6 address, and default routes for both families send
        // all traffic into the TUN.
        val builder = Builder()
            .setSession(profile.optString("node", ""))
            .setMtu(1280)
            .addAddress("172.19.0.1", 30)
            .addAddress("fdfe:dcba:9876::1", 126)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addRoute(InetAddress.getByName("::"), 0)
            .setBlocking(true)
        // Excluding this app keeps its own sockets, including the probe below, off the TUN; a
        // failure here is ignored.
        runCatching {
            builder.addDisallowedApplication(packageName)
        }
        builder.addDnsServer(tunnelDnsServer)
        if (Build.VERSION.SDK_INT >= 29) builder.setMetered(underlying.metered)
        // Passing null lets the system follow its default network instead of a fixed one.
        builder.setUnderlyingNetworks(null)
        // establish() returns null when the app is not prepared or its permission has been
        // revoked.
        val established = builder.establish() ?: error("系統未建立 TUN 介面")
        // Storing the descriptor before starting the forwarder means any later failure closes it
        // through stopXrayCore.
        tunnel = established
        val forwarder = TProxyService(this, established, proxyPort, socksCredential, socksPassword)
        tunnelProxy = forwarder
        require(forwarder.start()) { "本機流量轉發器啟動失敗" }
        // The short grace period gives the forwarder time to settle before its running flag is
        // read.
        Thread.sleep(TUNNEL_PROXY_STARTUP_GRACE_MS)
        checkCurrent(commandGeneration)
        require(TProxyService.isRunning()) { "本機流量轉發器未進入運行狀態" }
        // The probe talks directly to the SOCKS inbound rather than through the TUN, so it tests
        // the core and the node's outbound.
        validateProxyExit(
            proxyPort,
            socksCredential,
            socksPassword,
            profile.optString("route_policy")
        )
        sendState(STATE_CONNECTED)
        CrashReporter.recordHandled(
            "xray_runtime_state",
            "core=running; tunnel_proxy=hev; proxy_endpoint=$activeProxyEndpointKind; " +
                "bootstrap_dns=${resolverKind(bootstrapDnsServer)}; " +
                "tunnel_dns=${resolverKind(tunnelDnsServer)}; " +
                "routing=$activeRouteMode" + "" + gfwRules.size +
                "; mainland_domains=$mainlandDomainCount; mainland_ips=$mainlandCIDRCount",
            null,
            activeNodeName,
            activeRouteMode
        )
        // The loop is bound to this generation and exits once a newer command arrives.
        startRuntimeDiagnostics(commandGeneration)
        getSystemService(NotificationManager::class.java).notify(
            NOTIFICATION_ID,
            notification("" + underlying.label)
        )
    }

    /**
     * The config is passed by file path, and the file, which holds the SOCKS credentials, is
     * deleted in finally whether or not the core starts.
     */
    private fun runXray(jsonConfig: JSONObject, commandGeneration: Long) {
        val temporaryFile = File.createTempFile("atlas-xray-", ".json", cacheDir)
        try {
            temporaryFile.writeText(jsonConfig.toString(), Charsets.UTF_8)
            checkCurrent(commandGeneration)
            invoke("testXray", JSONObject().put("configPath", temporaryFile.absolutePath))
            invoke("runXray", JSONObject().put("configPath", temporaryFile.absolutePath))
            coreRunning = true
        } finally {
            temporaryFile.delete()
        }
    }

    /**
     * Every 5 s the loop checks whether the forwarder is still alive, reports VLESS traffic
     * counters once the first non-null stats appear, and reports the error-log tail only when its
     * failure fingerprint changes, so a repeating error is reported once.
     */
    private fun startRuntimeDiagnostics(commandGeneration: Long) {
        diagnosticJob?.cancel()
        diagnosticJob = scope.launch {
            var trafficReported = false
            var lastFingerprint = ""
            // delay is a cancellation point, so stopXrayCore's cancel ends the loop even though
            // coreRunning is read only once per tick.
            while (generation.get() == commandGeneration && coreRunning) {
                delay(RUNTIME_DIAGNOSTIC_INTERVAL_MS)
                if (!TProxyService.isRunning()) {
                    failure(commandGeneration, "本機流量轉發器意外停止")
                    return@launch
                }
                if (!trafficReported && activeProtocol == "vless") {
                    val stats = TProxyService.stats()
                    if (stats != null) {
                        trafficReported = true
                        CrashReporter.recordHandled(
                            "tunnel_traffic",
                            "tx_packets=" + stats.transmittedPackets +
                                "; tx_bytes=" + stats.transmittedBytes +
                                "; rx_packets=" + stats.receivedPackets +
                                "; rx_bytes=" + stats.receivedBytes,
                            null,
                            activeNodeName,
                            activeRouteMode
                        )
                    }
                }
                val tail = xrayLogTail()
                val fingerprint = runtimeFailureFingerprint(tail)
                if (fingerprint.isNotBlank() && fingerprint != lastFingerprint) {
                    CrashReporter.recordHandled(
                        "xray_runtime",
                        tail,
                        null,
                        activeNodeName,
                        activeRouteMode
                    )
                    lastFingerprint = fingerprint
                }
            }
        }
    }

    /**
     * The fingerprint takes the last failure line, keeps the text after the first "] " (the whole
     * line if there is none), and blanks bracketed numbers. For example, "[Warning] [42] dial
     * failed" becomes "[] dial failed", so lines that differ only in those numbers compare equal.
     */
    private fun runtimeFailureFingerprint(log: String): String =
        log.lineSequence()
            .filter { isRuntimeFailureLine(it) }
            .lastOrNull()
            ?.let { line ->
                Pattern.compile("\\[[0-9]+]")
                    .matcher(line.substringAfter("] "))
                    .replaceAll("[]")
                    .trim()
            }
            .orEmpty()

    /**
     * Teardown always happens, but only a still-current stop broadcasts, drops the notification
     * and ends the service; a newer start keeps it alive.
     */
    private fun stopTunnel(commandGeneration: Long) {
        stopXrayCore()
        if (generation.get() != commandGeneration) return
        sendState(STATE_DISCONNECTED)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * This can be called repeatedly. Diagnostics are cancelled first so the loop cannot report the
     * forwarder's deliberate stop as a failure, then the forwarder, core, DNS override and TUN are
     * released in that order. Errors from the forwarder, core and DNS steps are swallowed.
     */
    private fun stopXrayCore() {
        diagnosticJob?.cancel()
        diagnosticJob = null
        if (tunnelProxy != null) {
            tunnelProxy = null
            runCatching { TProxyService.stop() }
        }
        if (coreRunning) {
            coreRunning = false
            runCatching { invoke("stopXray", JSONObject()) }
        }
        runCatching { LibXray.resetDNS() }
        tunnel?.close()
        tunnel = null
    }

    /**
     * Teardown happens first. If still current, the message and any log tail are reported, a
     * failed broadcast is sent, and the notice is detached from the service so it stays visible
     * after stopSelf.
     */
    private fun failure(commandGeneration: Long, message: String, error: Throwable? = null) {
        stopXrayCore()
        if (generation.get() != commandGeneration) return
        CrashReporter.recordHandled(
            "xray_tunnel",
            message,
            error,
            activeNodeName,
            activeRouteMode
        )
        xrayLogTail().takeIf { it.isNotBlank() }?.let { tail ->
            CrashReporter.recordHandled(
                "xray_core",
                tail,
                null,
                activeNodeName,
                activeRouteMode
            )
        }
        sendState(STATE_FAILED, message)
        // The failure notice outlives the service, so it is left dismissable.
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, notification(message).apply { flags = flags and Notification.FLAG_ONGOING_EVENT.inv() })
        stopForeground(STOP_FOREGROUND_DETACH)
        stopSelf()
    }

    /**
     * An explicit broadcast to XrayStateReceiver; the error extra is empty except on failure.
     */
    private fun sendState(state: String, error: String = "") {
        sendBroadcast(
            Intent(this, XrayStateReceiver::class.java)
                .setAction(ACTION_STATE)
                .putExtra(EXTRA_STATE, state)
                .putExtra(EXTRA_ERROR, error)
        )
    }

    private fun createNotificationChannel() {
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL_ID, "", NotificationManager.IMPORTANCE_LOW))
    }

    /**
     * Tapping the notification opens MainActivity. Every notice is built as ongoing, and failure
     * clears that flag afterwards.
     */
    private fun notification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.app_icon)
            .setContentTitle("")
            .setContentText(text)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .build()
            .apply { flags = flags or Notification.FLAG_ONGOING_EVENT }

    /**
     * Requiring NOT_VPN keeps this service's own TUN out of the watched networks. Callbacks arrive
     * on a system thread and hop onto the lifecycle thread.
     */
    private fun observeUnderlyingNetwork() {
        val connectivityManager = getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Each change is handled on the lifecycle thread, which alone sets and clears tunnel.
            override fun onAvailable(network: Network) {
                scope.launch { refreshUnderlyingNetwork() }
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                scope.launch { refreshUnderlyingNetwork() }
            }

            override fun onLost(network: Network) {
                scope.launch { refreshUnderlyingNetwork() }
            }
        }
        networkCallback = callback
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // If registration fails, the service runs without network-change updates.
        runCatching {
            connectivityManager.registerNetworkCallback(request, callback)
        }
        refreshUnderlyingNetwork()
    }

    /**
     * The label is always updated. Only while a tunnel exists are the underlying networks reset
     * and the core's DNS re-pointed at the new network's resolver.
     */
    private fun refreshUnderlyingNetwork() {
        val selected = selectUnderlyingNetwork(this)
        activeUnderlyingLabel = selected.label
        if (tunnel == null) return
        runCatching {
            setUnderlyingNetworks(null)
        }
        val bootstrapDnsServer = selectBootstrapDNSServer(selected.dnsServers, BOOTSTRAP_DNS)
        runCatching {
            LibXray.setDNS(dialer, dnsEndpoint(bootstrapDnsServer))
        }
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, notification("" + selected.label))
    }

    /**
     * The whole file is read and its last 12,000 characters returned; a missing file or a read
     * error gives "".
     */
    private fun xrayLogTail(): String =
        runCatching {
            if (!xrayErrorLog.isFile) return@runCatching ""
            xrayErrorLog.readText(Charsets.UTF_8).takeLast(MAX_XRAY_ERROR_LOG_BYTES)
        }.getOrDefault("")

    /**
     * Each call wraps the method and payload in an envelope with the API version. A response
     * without success=true throws IllegalStateException carrying the core's error text, and
     * results are read from the response's "data" field.
     */
    private fun invoke(method: String, payload: JSONObject): JSONObject {
        val response = JSONObject(
            LibXray.invoke(
                JSONObject()
                    .put("apiVersion", XRAY_API_VERSION)
                    .put("method", method)
                    .put("payload", payload)
                    .toString()
            )
        )
        if (!response.optBoolean("success")) error(response.optString("error", ""))
        return response
    }

    /**
     * Throws IllegalStateException when a newer command has replaced this one.
     */
    private fun checkCurrent(commandGeneration: Long) {
        check(generation.get() == commandGeneration) { "連線操作已取消" }
    }

    /**
     * use() closes the socket, so the port is only known to have been free at that moment.
     */
    private fun availableLoopbackPort(): Int =
        ServerSocket(0, 1, InetAddress.getByName("")).use { socket -> socket.localPort }

    private fun randomSocksCredential(): String =
        UUID.randomUUID().toString().replace("-", "")

    /**
     * A colon means IPv6 and a '%' means a zone-scoped IPv6 address; anything else is labelled
     * ipv4.
     */
    private fun resolverKind(server: String): String = when {
        ':' in server && '%' in server -> "scoped_ipv6"
        ':' in server -> "ipv6"
        else -> "ipv4"
    }

    /**
     * This is a SOCKS5 client: a username/password greeting, a subnegotiation, then CONNECT to a
     * host picked by route_policy on port 443. A reply of 5,0 means the core reached the host. Up
     * to three attempts are made, and the last error is rethrown.
     */
    private fun validateProxyExit(
        port: Int,
        username: String,
        password: String,
        routePolicy: String
    ) {
        val expectedAddress = if (routePolicy == "china_return") "www.baidu.com" else "www.google.com"
        lateinit var lastError: Throwable
        repeat(PROXY_VALIDATION_ATTEMPTS) { attempt ->
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress("", port), PROXY_VALIDATION_TIMEOUT_MS)
                    socket.soTimeout = PROXY_VALIDATION_TIMEOUT_MS
                    val input = socket.getInputStream().buffered()
                    val output = socket.getOutputStream().buffered()

                    // The greeting is version 5 with one offered method, 2 (username/password),
                    // and the server must choose method 2.
                    output.write(byteArrayOf(5, 1, 2))
                    output.flush()
                    require(input.read() == 5 && input.read() == 2) { "" }

                    val usernameBytes = username.toByteArray(Charsets.UTF_8)
                    val passwordBytes = password.toByteArray(Charsets.UTF_8)
                    // Lengths are single bytes, which is enough for the 32-byte credentials; a
                    // status of 0 in the reply means authentication succeeded.
                    output.write(byteArrayOf(1, usernameBytes.size.toByte()))
                    output.write(usernameBytes)
                    output.write(passwordBytes.size)
                    output.write(passwordBytes)
                    output.flush()
                    require(input.read() == 1 && input.read() == 0) { "本機代理認證失敗" }

                    val addressBytes = expectedAddress.toByteArray(Charsets.US_ASCII)
                    // CONNECT is command 1 with address type 3, meaning a length-prefixed domain
                    // name.
                    output.write(byteArrayOf(5, 1, 0, 3, addressBytes.size.toByte()))
                    output.write(addressBytes)
                    // The port is big-endian: 443 shr 8 is 1 and 443.toByte() is 0xBB (187),
                    // giving bytes 0x01 0xBB.
                    output.write(byteArrayOf((443 shr 8).toByte(), 443.toByte()))
                    output.flush()

                    // Only the first two reply bytes are read before the socket closes.
                    require(input.read() == 5 && input.read() == 0) { "節點未能建立出口連線" }
                }
                // Because repeat is inline, this returns from validateProxyExit itself on the
                // first success.
                return
            } catch (error: Throwable) {
                lastError = error
                if (attempt < PROXY_VALIDATION_ATTEMPTS - 1) {
                    Thread.sleep(PROXY_VALIDATION_RETRY_MS)
                }
            }
        }
        // Reaching this line means every attempt failed, so lastError has been assigned.
        error("${lastError.message.orEmpty()}")
    }

    /**
     * A "+" line becomes a proxied domain and a "-" line a direct one, each with a "domain:"
     * prefix; for example, "+example.com" becomes "domain:example.com". The caller passes the
     * tunnel DNS server as bootstrapDnsServer.
     */
    private fun configureGFWRouting(
        config: JSONObject,
        outbounds: JSONArray,
        rules: List<String>,
        bootstrapDnsServer: String
    ) {
        val proxyDomains = rules.filter { it.startsWith('+') }
            .map { "domain:${it.drop(1)}" }
        require(proxyDomains.isNotEmpty()) { "GFW 分流規則沒有代理域名" }
        val directDomains = rules.filter { it.startsWith('-') }
            .map { "domain:${it.drop(1)}" }
        val proxyDomainJSON = JSONArray(proxyDomains)
        val directDomainJSON = JSONArray(directDomains)

        // The direct and dns-out outbounds are appended after the proxy, so index 0 stays "proxy".
        outbounds.put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
        outbounds.put(JSONObject().put("tag", "dns-out").put("protocol", "dns"))
        configureSelectiveFakeDNS(
            config,
            proxyDomainJSON,
            directDomainJSON,
            bootstrapDnsServer
        )
        config.put("routing", gfwRoutingConfig(proxyDomainJSON, directDomainJSON))
    }

    /**
     * Rules are matched in order: DNS on port 53 from the atlas-socks inbound goes to dns-out
     * first, and all other TCP and UDP traffic goes to proxy.
     */
    private fun configureGlobalRouting(
        config: JSONObject,
        outbounds: JSONArray
    ) {
        outbounds.put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
        outbounds.put(JSONObject().put("tag", "dns-out").put("protocol", "dns"))
        configureGlobalFakeDNS(config)
        config.put(
            "routing",
            JSONObject()
                .put("domainStrategy", "")
                .put(
                    "rules",
                    JSONArray()
                        .put(
                            JSONObject()
                                .put("type", "field")
                                .put("inboundTag", JSONArray(listOf("atlas-socks")))
                                .put("network", "tcp,udp")
                                .put("port", 53)
                                .put("outboundTag", "dns-out")
                        )
                        .put(
                            JSONObject()
                                .put("type", "field")
                                .put("network", "tcp,udp")
                                .put("outboundTag", "proxy")
                        )
                )
        )
    }

    /**
     * The stored domain and CIDR lists become the direct set; anything else follows the rules that
     * mainlandDirectRoutingConfig builds.
     */
    private fun configureMainlandDirectRouting(
        config: JSONObject,
        outbounds: JSONArray,
        domains: List<String>,
        cidrs: List<String>,
        bootstrapDnsServer: String
    ) {
        val directDomains = JSONArray(domains)
        val directCIDRs = JSONArray(cidrs)
        outbounds.put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
        outbounds.put(JSONObject().put("tag", "dns-out").put("protocol", "dns"))
        configureMainlandDirectDNS(config, directDomains, bootstrapDnsServer)
        config.put("routing", mainlandDirectRoutingConfig(directDomains, directCIDRs))
    }

    /**
     * The endpoint is resolved with the system resolver before the core sees it.
     */
    private fun resolveWireGuardEndpoint(endpoint: String): String =
        resolvedWireGuardEndpoint(endpoint, InetAddress::getAllByName)

    /**
     * Parses an INI-style config. Text after '#' is dropped, headers are matched
     * case-insensitively, and keys are lowercased. Lines before any header go into the peer map,
     * later keys overwrite earlier ones, and several [Peer] sections merge into one. A line
     * starting with '=' is skipped. The result is one "proxy" WireGuard outbound with a single
     * peer that allows all IPv4 and IPv6 traffic.
     */
    @Suppress("SameParameterValue")
    private fun wireGuardConfig(config: String, resolver: (String) -> String): JSONObject {
        val interfaceValues = mutableMapOf<String, String>()
        val peerValues = mutableMapOf<String, String>()
        var section = ""
        config.lineSequence().forEach { rawLine ->
            val line = rawLine.substringBefore('#').trim()
            val index = line.indexOf('=')
            when {
                line.equals("[Interface]", ignoreCase = true) -> section = "interface"
                line.equals("[Peer]", ignoreCase = true) -> section = "peer"
                index > 0 -> {
                    val key = line.substring(0, index).trim().lowercase()
                    val value = line.substring(index + 1).trim()
                    if (section == "interface") interfaceValues[key] = value else peerValues[key] = value
                }
            }
        }
        val secretKey = interfaceValues["privatekey"] ?: error("")
        // Address may list several CIDRs separated by commas; blank entries are dropped.
        val address = interfaceValues["address"]
            ?.split(',')
            ?.map(String::trim)
            ?.filter(String::isNotBlank)
            ?: emptyList()
        val publicKey = peerValues["publickey"] ?: error("缺少 WireGuard 伺服器公鑰")
        // The endpoint is resolved before the address check, so a resolution error takes
        // precedence over a missing address.
        val endpoint = resolver(peerValues["endpoint"] ?: error("缺少 WireGuard 節點地址"))
        require(address.isNotEmpty()) { "缺少 WireGuard 隧道地址" }

        return JSONObject()
            .put(
                "outbounds",
                JSONArray().put(
                    JSONObject()
                        .put("tag", "proxy")
                        .put("protocol", "wireguard")
                        .put(
                            "settings",
                            JSONObject()
                                .put("", true)
                                .put("secretKey", secretKey)
                                .put("address", JSONArray(address))
                                .put("", 1280)
                                .put("domainStrategy", "")
                                .put(
                                    "peers",
                                    JSONArray().put(
                                        JSONObject()
                                            .put("publicKey", publicKey)
                                            .put("endpoint", endpoint)
                                            .put("keepAlive", 25)
                                            .put("allowedIPs", JSONArray(listOf("0.0.0.0/0", "::/0")))
                                    )
                                )
                        )
                )
            )
    }

}
