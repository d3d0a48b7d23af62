/*
 * Runs the app's single VPN tunnel: it brings up WireGuard (plain or split) through GoBackend or
 * starts the Xray foreground service, stores the active profile in SecureStore, and publishes the
 * connected state, errors, transfer rate, physical network and active node as StateFlows.
 * initialize must run before anything else, because the context, store and backends are lateinit.
 * connect and disconnect take lifecycleMutex in turn. While a connection is wanted, a loop runs
 * maintainConnection every 30 s. That pass keeps the active node, switches back to the preferred
 * node once it proves stable, or fails over to other nodes by latency. Xray service broadcasts and
 * backend callbacks all lead into updateConnected.
 */
package com.qualevel.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONObject

@Suppress("DEPRECATION")
object TunnelController {
    /**
     * SecureStore keys. connectProfile and disconnectTunnel write the same strings as literals, so
     * a renamed value must be changed there as well.
     */
    private const val CONFIG = "wireguard_config"
    private const val SPLIT_ROUTES = "wireguard_split_routes"
    private const val PRIVATE_KEY = "wireguard_private_key"
    private const val ROUTE_MODE = "route_mode"
    private const val XRAY_PROFILE = "xray_profile"
    private const val ACTIVE_PROTOCOL = "active_protocol"
    private const val ACTIVE_NODE_ID = "active_node_id"
    private const val PREFERRED_NODE_ID = "preferred_node_id"
    private const val CONNECTION_WANTED = "connection_wanted"
    /**
     * The first supervisor pass runs one full interval after initialize, not at once.
     */
    private const val SUPERVISOR_INTERVAL_MS = 30_000L
    private const val XRAY_CONNECT_TIMEOUT_MS = 20_000L
    private const val UNEXPECTED_DISCONNECT_GRACE_MS = 60_000L
    /**
     * How long a node stays in retryAfter after it fails to connect.
     */
    private const val NODE_RETRY_DELAY_MS = 120_000L
    private const val VPN_HANDOFF_DELAY_MS = 350L
    /**
     * The preferred node must answer a latency probe in three supervisor passes in a row (about 90
     * s at a 30 s interval) before the controller switches back to it.
     */
    private const val PREFERRED_RECOVERY_SUCCESS_THRESHOLD = 3
    private const val ROUTE_POLICY = "route_policy"

    /**
     * With a SupervisorJob, a failure in one launched child, such as the rate monitor or an
     * always-on pass, does not cancel the supervisor loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This is internal so code in the same module can write it, but updateConnected is the path
     * that also keeps disconnectedAtMs and the rate monitor in step.
     */
    internal val mutableConnected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = mutableConnected.asStateFlow()
    private val mutableError = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = mutableError.asStateFlow()
    internal val mutableTransferRate = MutableStateFlow(TransferRate())
    val transferRate: StateFlow<TransferRate> = mutableTransferRate.asStateFlow()
    private val mutableUnderlyingNetwork = MutableStateFlow("系統網路")
    val underlyingNetwork: StateFlow<String> = mutableUnderlyingNetwork.asStateFlow()
    /**
     * 0 means no active node. initialize restores the value from the store, and disconnectTunnel
     * resets it.
     */
    private val mutableActiveNodeID = MutableStateFlow(0L)
    val activeNodeID: StateFlow<Long> = mutableActiveNodeID.asStateFlow()
    private val mutableConnectionWanted = MutableStateFlow(false)
    val connectionWantedState: StateFlow<Boolean> = mutableConnectionWanted.asStateFlow()
    /**
     * lifecycleMutex orders tunnel bring-up and teardown. supervisorMutex is only ever tryLocked,
     * so at most one maintenance pass runs and overlapping triggers are dropped.
     */
    private val lifecycleMutex = Mutex()
    private val supervisorMutex = Mutex()
    /**
     * Maps a node id to the epoch millisecond before which that node is not tried again.
     */
    private val retryAfter = ConcurrentHashMap<Long, Long>()
    /**
     * Maps a node id to the number of consecutive successful probes of the preferred node while
     * another node is active.
     */
    private val preferredRecoverySuccesses = ConcurrentHashMap<Long, Int>()

    private lateinit var appContext: Context
    internal lateinit var store: SecureStore
    private lateinit var backend: GoBackend
    private lateinit var splitBackend: SplitWireGuardBackend

    /**
     * Makes initialize idempotent. It is set before the store reads below them.
     */
    private var initialized = false
    private var rateJob: Job? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Time of the first unexpected disconnect while a connection is wanted;
     * 0 while connected or when no such disconnect is pending.
     */
    @Volatile
    private var disconnectedAtMs = 0L
    /**
     * This is the one tunnel handle given to both backends. Its state callbacks feed
     * updateConnected. Calling startRateMonitor again does nothing while a job is active.
     */
    private val tunnel = object : Tunnel {
        override fun getName() = "vpn"

        override fun onStateChange(newState: Tunnel.State) {
            updateConnected(newState == Tunnel.State.UP)
            if (newState == Tunnel.State.DOWN) {
                stopRateMonitor()
            } else if (newState == Tunnel.State.UP) {
                startRateMonitor()
            }
        }
    }

    /**
     * Later calls return at once. The always-on callback starts a maintenance pass on the IO
     * scope. The connected state comes from the backend's current state, so a tunnel already up is
     * shown as connected after a process restart.
     */
    fun initialize(context: Context) {
        if (initialized) return
        appContext = context.applicationContext
        store = SecureStore(appContext)
        backend = GoBackend(appContext)
        splitBackend = SplitWireGuardBackend(appContext, backend)
        observeUnderlyingNetwork()
        GoBackend.setAlwaysOnCallback {
            scope.launch { maintainConnection() }
        }
        initialized = true
        mutableActiveNodeID.value = store.get(ACTIVE_NODE_ID)?.toLongOrNull() ?: 0L
        mutableConnectionWanted.value = connectionWanted()
        updateConnected(backend.getState(tunnel) == Tunnel.State.UP)
        startConnectionSupervisor()
    }

    /**
     * Receives broadcasts from the Xray service and calls initialize, because the process may have
     * started just to deliver one. A missing or unknown "state" extra is ignored, and a blank
     * error is replaced by a generic message.
     */
    fun handleXrayState(context: Context, intent: Intent) {
        initialize(context)
        when (intent.getStringExtra("state")) {
            "connected" -> onXrayState(true)
            "failed" -> {
                val message = intent.getStringExtra("error") ?: ""
                onXrayFailure(if (message.isBlank()) "VPN 連線失敗" else message)
            }
            "disconnected" -> onXrayState(false)
        }
    }

    /**
     * An invalid mode is dropped without any signal.
     */
    fun saveRouteMode(mode: String) {
        if (validRouteMode(mode)) store.put(ROUTE_MODE, mode)
    }

    /**
     * A saved "china_direct" is returned as is. With nothing saved, routeMode("bypass_china")
     * returns "bypass_china" and routeMode("foo") returns "global".
     */
    fun routeMode(defaultMode: String): String {
        val fallback = if (validRouteMode(defaultMode)) defaultMode else "global"
        val saved = store.get(ROUTE_MODE)
        return if (saved != null && validRouteMode(saved)) saved else fallback
    }

    /**
     * The key is made once and reused until forgetIdentity removes it. A malformed saved value
     * makes Key.fromBase64 throw.
     */
    fun keyPair(): KeyPair {
        val saved = store.get(PRIVATE_KEY)
        if (!saved.isNullOrBlank()) return KeyPair(Key.fromBase64(saved))
        return KeyPair().also { store.put(PRIVATE_KEY, it.privateKey.toBase64()) }
    }

    /**
     * The lock is held for the whole bring-up, including the Xray wait of up to 20 s.
     * connectProfile throws if no connection is wanted.
     */
    suspend fun connect(provisioned: ProvisionedTunnel) {
        lifecycleMutex.withLock {
            withContext(Dispatchers.IO) {
                connectProfile(provisioned)
            }
        }
    }

    /**
     * The wanted flag is cleared before waiting for the lock, so the supervisor stops treating the
     * connection as wanted at once. Maintenance paths pass false so the flag stays set.
     */
    suspend fun disconnect(stopMaintenance: Boolean = true) {
        if (stopMaintenance) stopMaintaining()
        lifecycleMutex.withLock {
            withContext(Dispatchers.IO) {
                disconnectTunnel()
            }
        }
    }

    /**
     * The stop command is also sent through startForegroundService, with an action the service
     * checks.
     */
    private fun stopXrayService() {
        appContext.startForegroundService(
            Intent(appContext, XrayVpnService::class.java).setAction("com.qualevel.vpn.XRAY_STOP"),
        )
    }

    /**
     * Only the store and the in-memory retry bookkeeping are cleared. A running tunnel and the
     * published flows are left as they are.
     */
    fun forgetIdentity() {
        store.remove(CONFIG)
        store.remove(PRIVATE_KEY)
        store.remove(ROUTE_MODE)
        store.remove(XRAY_PROFILE)
        store.remove(ACTIVE_PROTOCOL)
        store.remove(ACTIVE_NODE_ID)
        store.remove(PREFERRED_NODE_ID)
        store.remove(CONNECTION_WANTED)
        retryAfter.clear()
        preferredRecoverySuccesses.clear()
        disconnectedAtMs = 0L
    }

    /**
     * Only the stored "1" counts. A missing value or "0" means not wanted.
     */
    fun connectionWanted(): Boolean = store.get(CONNECTION_WANTED) == "1"

    private fun validRouteMode(mode: String): Boolean =
        mode == "global" || mode == "bypass_china" || mode == "china_direct"

    /**
     * The "0" is persisted so the supervisor loop and the check in connectProfile both see it.
     */
    fun stopMaintaining() {
        store.put(CONNECTION_WANTED, "0")
        mutableConnectionWanted.value = false
    }

    /**
     * Also forgets the preferred and active nodes and all back-off state, so the next wanted
     * connection starts from scratch. It does not tear down the tunnel.
     */
    fun clearConnectionPreference() {
        stopMaintaining()
        store.remove(PREFERRED_NODE_ID)
        store.remove(ACTIVE_NODE_ID)
        mutableActiveNodeID.value = 0L
        retryAfter.clear()
        preferredRecoverySuccesses.clear()
        disconnectedAtMs = 0L
    }

    /**
     * Only records the wish. The actual switch happens in a later maintenance pass or when a
     * caller connects.
     */
    fun preferAndMaintain(nodeID: Long) {
        store.put(PREFERRED_NODE_ID, nodeID.toString())
        store.put(CONNECTION_WANTED, "1")
        mutableConnectionWanted.value = true
    }

    /**
     * The request excludes VPN networks, so the label describes the physical network under the
     * tunnel. A failed registration is ignored, and the one direct refresh sets the label even if
     * no callback ever fires.
     */
    private fun observeUnderlyingNetwork() {
        val connectivity = appContext.getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = refreshUnderlyingNetwork()

            override fun onLost(network: Network) = refreshUnderlyingNetwork()

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) =
                refreshUnderlyingNetwork()
        }
        networkCallback = callback
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        runCatching { connectivity.registerNetworkCallback(request, callback) }
        refreshUnderlyingNetwork()
    }

    @Suppress("DEPRECATION")
    internal fun refreshUnderlyingNetwork() {
        val underlying = selectUnderlyingNetwork(appContext)
        mutableUnderlyingNetwork.value = underlying.label
    }

    /**
     * runCatching keeps one failed pass from ending the loop. Passes only run while the stored
     * wanted flag is "1".
     */
    private fun startConnectionSupervisor() {
        scope.launch {
            while (isActive) {
                delay(SUPERVISOR_INTERVAL_MS)
                if (connectionWanted()) runCatching { maintainConnection() }
            }
        }
    }

    /**
     * The early return before try means unlock runs only after tryLock succeeded. A pass also
     * stops quietly when there is no session or the node list is empty.
     */
    internal suspend fun maintainConnection() {
        // A pass already in progress makes this one a no-op.
        if (!supervisorMutex.tryLock()) return
        try {
            // A fresh client is made for every pass.
            val client = ApiClient(appContext)
            if (!client.hasSession()) return
            val nodes = client.nodes()
            if (nodes.isEmpty()) return
            val preferredID = preferredNodeID()
            val preferred = nodes.firstOrNull { it.id == preferredID }
            val activeID = mutableActiveNodeID.value
            val active = nodes.firstOrNull { it.id == activeID }
            val now = System.currentTimeMillis()
            // Healthy case. If the preferred node differs and has proved stable, try it. If that
            // fails, back it off for 120 s and go back to the old active node. If that fails too,
            // back that off and fall through to the full search. If there is no preferred node, or
            // it is already active, reset the counters and stop.
            if (active != null && connected.value) {
                disconnectedAtMs = 0L
                if (preferred != null && preferred.id != activeID) {
                    if (!preferredStable(client, preferred, now)) return
                    if (connectCandidate(client, preferred)) return
                    preferredRecoverySuccesses[preferred.id] = 0
                    retryAfter[preferred.id] = now + NODE_RETRY_DELAY_MS
                    if (connectCandidate(client, active)) return
                    retryAfter[active.id] = System.currentTimeMillis() + NODE_RETRY_DELAY_MS
                    // A failed connectCandidate tears down with the active id already cleared, so
                    // this keeps the grace check below from holding back the fallback search.
                    disconnectedAtMs = 0L
                } else {
                    preferredRecoverySuccesses.clear()
                    return
                }
            } else if (active == null && connected.value) {
                disconnect(stopMaintenance = false)
            }
            // Give an unexpected disconnect of a known node a grace period before switching.
            if (!connected.value && active != null && disconnectedAtMs > 0L &&
                now - disconnectedAtMs < UNEXPECTED_DISCONNECT_GRACE_MS
            ) {
                // For example, a drop at t=1,000,000 and a pass at 1,030,000 give 30,000 < 60,000,
                // so the pass waits. At 1,060,000 the gap is not below 60,000, so the search runs.
                return
            }

            // When the preferred node is missing from the list, the policy is null and every node
            // qualifies.
            val desiredRoutePolicy = preferred?.routePolicy
            // Every eligible node is probed once in turn. Unreachable and backed-off nodes are
            // dropped. The false-before-true ordering puts the preferred node first, then the rest
            // by latency. For example, preferred 7 at 300 ms, node 3 at 80 ms and node 5 at 40 ms
            // give the order 7, 5, 3.
            val candidates = nodes
                // Only recover into nodes that share the preferred node's route policy.
                .filter { desiredRoutePolicy == null || it.routePolicy == desiredRoutePolicy }
                .map { node -> node to client.measureLatency(node) }
                .filter { (node, latency) -> latency != null && (retryAfter[node.id] ?: 0L) <= now }
                .sortedWith(
                    compareBy<Pair<VpnNode, Long?>> { it.first.id != preferredID }.thenBy { it.second },
                )
            // The first success ends the pass, and each failure backs off its node. If all fail,
            // the next pass in 30 s retries only nodes whose back-off has expired.
            for ((node, _) in candidates) {
                if (connectCandidate(client, node)) return
                retryAfter[node.id] = System.currentTimeMillis() + NODE_RETRY_DELAY_MS
            }
        } finally {
            supervisorMutex.unlock()
        }
    }

    /**
     * The counter resets to 0 whenever the preferred node is backed off or does not answer. Probe
     * results of reachable, reachable, reachable give counts 1, 2, 3 and a switch on the third.
     * Reachable, unreachable, reachable gives 1, 0, 1.
     */
    private suspend fun preferredStable(client: ApiClient, preferred: VpnNode, now: Long): Boolean {
        if ((retryAfter[preferred.id] ?: 0L) > now) {
            preferredRecoverySuccesses[preferred.id] = 0
            return false
        }
        if (client.measureLatency(preferred) == null) {
            preferredRecoverySuccesses[preferred.id] = 0
            return false
        }
        val successes = (preferredRecoverySuccesses[preferred.id] ?: 0) + 1
        preferredRecoverySuccesses[preferred.id] = successes
        return successes >= PREFERRED_RECOVERY_SUCCESS_THRESHOLD
    }

    /**
     * Each attempt gets a new key pair and provisions with the saved route mode, defaulting to
     * bypass_china. Only protocol "wireguard", not the split variant, gets an exit check. Any
     * throw counts as failure: it is reported, and the tunnel is torn down with the connection
     * still wanted.
     */
    private suspend fun connectCandidate(client: ApiClient, node: VpnNode): Boolean =
        runCatching {
            val keys = client.tunnelKeyPair()
            val tunnel = client.provision(node, keys, routeMode("bypass_china"))
            connect(tunnel)
            if (tunnel.protocol == "wireguard") client.validateTunnelExit(tunnel.routePolicy)
            retryAfter.remove(node.id)
            preferredRecoverySuccesses.remove(node.id)
            mutableError.value = null
        }.onFailure {
            CrashReporter.recordHandled("tunnel_failover", it.message ?: "自動切換失敗", it, node.name, routeMode("bypass_china"))
            runCatching { disconnect(stopMaintenance = false) }
        }.isSuccess

    /**
     * Only a connected report clears the error. A disconnected report leaves any earlier message
     * visible.
     */
    fun onXrayState(connected: Boolean) {
        if (connected) mutableError.value = null
        updateConnected(connected)
    }

    /**
     * The error is set before the state changes, so the wait loop in connectProfile sees it and
     * throws with the service's message.
     */
    fun onXrayFailure(message: String) {
        mutableError.value = message
        updateConnected(false)
    }

    /**
     * Only the first drop while wanted, with a node active, stamps the time, so the grace period
     * counts from that drop. A deliberate teardown clears the active id first and so stamps
     * nothing.
     */
    internal fun updateConnected(isConnected: Boolean) {
        if (isConnected) {
            disconnectedAtMs = 0L
        } else if (connectionWanted() && mutableActiveNodeID.value != 0L && disconnectedAtMs == 0L) {
            disconnectedAtMs = System.currentTimeMillis()
        }
        mutableConnected.value = isConnected
        if (isConnected) startRateMonitor() else stopRateMonitor()
    }

    /**
     * Returns 0 when the value is missing or not a number.
     */
    fun preferredNodeID(): Long = store.get(PREFERRED_NODE_ID)?.toLongOrNull() ?: 0L

    /**
     * Only one sampler runs at a time. Each second it compares this app UID's byte counters with
     * the previous sample. For example, rx going from 10,000 to 60,000 reports 50,000 B/s. A
     * counter that goes backwards reports 0. An unsupported sample is skipped and keeps the old
     * baseline. The loop ends once connected turns false.
     */
    private fun startRateMonitor() {
        val current = rateJob
        if (current?.isActive == true) return
        rateJob = scope.launch {
            var previousRx = TrafficStats.getUidRxBytes(android.os.Process.myUid())
            var previousTx = TrafficStats.getUidTxBytes(android.os.Process.myUid())
            while (isActive && connected.value) {
                delay(1_000)
                val uid = android.os.Process.myUid()
                val rx = TrafficStats.getUidRxBytes(uid)
                val tx = TrafficStats.getUidTxBytes(uid)
                if (rx != TrafficStats.UNSUPPORTED.toLong() && tx != TrafficStats.UNSUPPORTED.toLong()) {
                    mutableTransferRate.value = TransferRate(
                        downloadBytesPerSecond = (rx - previousRx).coerceAtLeast(0),
                        uploadBytesPerSecond = (tx - previousTx).coerceAtLeast(0),
                    )
                    previousRx = rx
                    previousTx = tx
                }
            }
        }
    }

    /**
     * Resets the published rate to zero so the UI does not keep showing the last value.
     */
    private fun stopRateMonitor() {
        rateJob?.cancel()
        rateJob = null
        mutableTransferRate.value = TransferRate()
    }

    data class TransferRate(
        val downloadBytesPerSecond: Long = 0,
        val uploadBytesPerSecond: Long = 0,
    )

    /**
     * Throws IllegalStateException unless a connection is wanted. The handoff depends on the
     * stored protocol. Going from the backend to Xray brings the backend down. Going from Xray to
     * WireGuard stops the service and waits 350 ms. Going between two WireGuard variants brings
     * the backend down. The same protocol skips teardown, and setState UP is given the new config.
     */
    private suspend fun connectProfile(profile: ProvisionedTunnel) {
        check(connectionWanted()) { "使用者已停止 VPN 連線" }
        /**
         * The old error is cleared so the Xray wait loop does not throw on a stale message.
         */
        mutableError.value = null
        mutableUnderlyingNetwork.value = selectUnderlyingNetwork(appContext).label
        val xray = profile.protocol == "vless" || profile.protocol == "wireguard-xray"
        val activeProtocol = store.get("active_protocol")
        when {
            xray && activeProtocol != null && activeProtocol != "xray" -> {
                runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
                updateConnected(false)
            }
            !xray && activeProtocol == "xray" -> {
                stopXrayService(); updateConnected(false); delay(350)
            }
            !xray && activeProtocol != null && activeProtocol != profile.protocol -> {
                runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
                updateConnected(false)
            }
        }
        if (!xray) {
            // A parse failure happens before the try, so it throws without bringing the backend
            // down or setting the error flow.
            val configuration = Config.parse(profile.config.byteInputStream())
            // The profile is persisted only after the backend call returns. Any failure brings the
            // tunnel down, publishes the message and rethrows it as IllegalStateException.
            try {
                if (profile.protocol == "wireguard-split") {
                    check(android.os.Build.VERSION.SDK_INT >= 33) { "目前 Android 版本不支援原生排除路由" }
                    splitBackend.start(tunnel, configuration, profile.routes)
                } else {
                    backend.setState(tunnel, Tunnel.State.UP, configuration)
                }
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
            // The same JSON is persisted and sent to the service as an extra. "xray" is stored as
            // the active protocol before the service confirms, so a later disconnect stops the
            // service even after a failed start.
            val vpnProfile = JSONObject().put("protocol", profile.protocol).put("config", profile.config)
                .put("node", profile.nodeName).put("routes", profile.routes)
                .put("dns", profile.dns).put("route_policy", profile.routePolicy)
                .put("gfw_rules", profile.gfwRules).put("route_mode", profile.routeMode).toString()
            store.put("xray_profile", vpnProfile)
            store.put("active_protocol", "xray")
            store.put("route_policy", profile.routePolicy)
            store.put("route_mode", profile.routeMode)
            // Clearing connected first makes the wait below need a fresh connected report instead
            // of a stale true.
            updateConnected(false)
            appContext.startForegroundService(android.content.Intent(appContext, XrayVpnService::class.java).setAction("com.qualevel.vpn.XRAY_START").putExtra("profile", vpnProfile))
            try {
                // Wait until the Xray service reports a connection or an error.
                withTimeout(20_000) {
                    // Polls every 100 ms. error(it) throws IllegalStateException carrying the
                    // service's message.
                    while (!mutableConnected.value) {
                        mutableError.value?.let { error(it) }
                        delay(100)
                    }
                }
            } catch (timeout: TimeoutCancellationException) {
                // Only the timeout is caught: an error reported by the service (error(it)) and a
                // cancellation of the caller pass unchanged. A timeout that meets a reported error
                // is rethrown; only a real timeout gets the timeout message and a service stop.
                if (mutableError.value != null) throw timeout
                onXrayFailure("VPN 連線逾時，請檢查節點網絡或查看錯誤日誌")
                stopXrayService()
                error("VPN 連線逾時，請檢查節點網絡或查看錯誤日誌")
            }
        }
        /**
         * The node is recorded only after a successful bring-up on either path. Every failure
         * throws before this line.
         */
        store.put("active_node_id", profile.nodeID.toString())
        mutableActiveNodeID.value = profile.nodeID
    }

    /**
     * The teardown method is chosen by the stored protocol. All profile keys are removed, but the
     * route mode, private key, preferred node and wanted flag are kept. The active id is cleared
     * before updateConnected(false), so no grace timer starts.
     */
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
