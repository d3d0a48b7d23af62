/*
 * Hosts the app's Compose UI and connects its screens to TunnelController, UpdateManager and
 * ApiClient. onCreate sets up crash reporting, the tunnel controller, the update manager and both
 * permission launchers before setContent, so AtlasApp and the screens can rely on them. AtlasApp
 * keeps the top-level flags (splash, disclosure, session, offered update) and passes them to
 * AtlasAppContent, which picks the screen. Login and Dashboard keep their fields in remembered
 * state holders and pass them, with a coroutine scope, to helper functions and actions. A connect
 * may first wait for the system VPN consent, and onVpnPermission, refreshed by Dashboard, carries
 * it on afterwards.
 */
package com.qualevel.vpn

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The app's only activity. It holds the update manager and the VPN-consent and notification
 * launchers, and shows AtlasApp: splash, disclosure, login or dashboard, with the dialogs on top.
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, so onResume, onDestroy and AtlasApp always find it
     * set.
     */
    lateinit var updateManager: UpdateManager
    /**
     * Launched by dashboardConnectNode with the consent intent from VpnService.prepare; its result
     * reaches onVpnPermission as true only for RESULT_OK.
     */
    private lateinit var vpnPermission: ActivityResultLauncher<Intent>
    /**
     * Launched from AtlasAppContent, which receives it as an argument; its result only hides the
     * prompt.
     */
    private lateinit var notificationPermission: ActivityResultLauncher<String>
    // Set by Dashboard, so a granted consent continues the connect that asked for it.
    private var onVpnPermission: (Boolean) -> Unit = {}
    /**
     * Lazy, so the preferences are first read once the activity is attached; AtlasApp reads
     * accepted_version from it and passes it on to AtlasAppContent.
     */
    private val disclosureStore by lazy { getSharedPreferences("disclosure", MODE_PRIVATE) }
    /**
     * Holds the permission_asked flag that decides whether the notification prompt is still
     * offered.
     */
    private val notificationStore by lazy { getSharedPreferences("notification_permission", MODE_PRIVATE) }
    // The prompt is offered on Android 13+ until it has been answered once.
    private val showNotificationPermission by lazy {
        // Kept on the activity rather than remembered in a composable, because the result callback
        // registered in onCreate must be able to clear it.
        mutableStateOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationStore.getBoolean("permission_asked", false))
    }

    /**
     * The order matters: every member that AtlasApp reads must exist before setContent runs at the
     * end.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashReporter.install(this)
        TunnelController.initialize(this)
        updateManager = UpdateManager(this)
        // Launchers are registered in onCreate, because AndroidX only accepts a registration
        // before the activity reaches STARTED.
        vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // onVpnPermission is read when the result arrives, not when the launcher is
            // registered, so the callback most recently set by Dashboard handles it.
            onVpnPermission(it.resultCode == RESULT_OK)
        }
        // permission_asked is stored before the request, so either answer just hides the prompt.
        notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            showNotificationPermission.value = false
        }
        // Comes last, after updateManager and both launchers are assigned.
        setContent { AtlasApp() }
    }

    override fun onResume() {
        super.onResume()
        // Continues a download that waited for the install-unknown-apps permission.
        updateManager.resumePendingDownload()
    }

    override fun onDestroy() {
        // The update manager is closed before the activity's own teardown in super.onDestroy.
        updateManager.close()
        super.onDestroy()
    }

    /**
     * Divides by 1024 until the value drops below 1024 or the last unit, TB, is reached. Example:
     * 1536 gives one division, so "1.5 KB"; 1023 gives none, so "1023 B" with no decimals. Sizes
     * of 1024 TB and above stay in TB, and negative values are never divided. Locale.ROOT keeps
     * the decimal point a dot whatever the device language.
     */
    fun formatBytes(bytes: Long): String {
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < BYTE_UNITS.lastIndex) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "$bytes B" else String.format(Locale.ROOT, "%.1f %s", value, BYTE_UNITS[unit])
    }

    /**
     * Example: 2048 bytes per second gives "2.0 KB/s".
     */
    fun formatRate(bytesPerSecond: Long): String = "${formatBytes(bytesPerSecond)}/s"

    /**
     * BigDecimal.valueOf(cents, 2) moves the point two places without floating-point rounding:
     * 1999 with "USD" gives "USD 19.99", 5 gives "0.05" and -150 gives "-1.50". toPlainString
     * never switches to exponent notation.
     */
    fun formatMoney(cents: Long, currency: String): String = "$currency ${BigDecimal.valueOf(cents, 2).toPlainString()}"

    // The cashier page opens in the system default browser.
    fun openURL(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    /**
     * Every flag is remembered, not saved, so a recreated activity starts again from the splash
     * and reads the disclosure store and the session again.
     */
    @Composable
    fun AtlasApp() {
        // Created once per composition of AtlasApp; as the key of the update-check effect below,
        // it lets that effect run only once.
        val api = remember { ApiClient(this) }
        val showingSplash = remember { mutableStateOf(true) }
        // Version 2 is the disclosure shown now; an older acceptance is asked again.
        val disclosureAccepted = remember { mutableStateOf(disclosureStore.getInt("accepted_version", 0) >= 2) }
        // Starts from whatever session ApiClient already holds, so a stored session skips the
        // login screen.
        val loggedIn = remember { mutableStateOf(api.hasSession()) }
        val appUpdate = remember { mutableStateOf<AppUpdate?>(null) }
        val snoozedUpdateCode = remember { mutableIntStateOf(0) }
        // Collected as state so that download progress from the update manager recomposes whatever
        // AtlasAppContent shows for it.
        val updateDownloadState = updateManager.state.collectAsState()
        // With Unit as its key, the effect starts once when AtlasApp enters the composition and is
        // cancelled when it leaves.
        LaunchedEffect(Unit) { splashDelayCoroutine(showingSplash) }
        LaunchedEffect(api) { updateCheckLauncher(this@MainActivity, api, snoozedUpdateCode, appUpdate) }
        // The dark scheme uses the companion colours: Mint as primary and Navy for text on it and
        // for the background.
        MaterialTheme(colorScheme = darkColorScheme(primary = Mint, onPrimary = Navy, background = Navy)) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // The content is called with the current composer and a changed value of 0, the
                // same calling shape the screen adapters below forward.
                AtlasAppContent(
                    this@MainActivity, disclosureStore, api, notificationStore, showingSplash, disclosureAccepted, loggedIn,
                    showNotificationPermission, notificationPermission, appUpdate, snoozedUpdateCode, updateDownloadState,
                ).invoke(currentComposer, 0)
            }
        }
    }

    // AtlasAppContent is in compiled form and hands in its composer; these run the screens with it.
    fun Splash(composer: Composer, changed: Int) = compose(composer, changed) { Splash() }
    fun Disclosure(onAccept: () -> Unit, composer: Composer, changed: Int) = compose(composer, changed) { Disclosure(onAccept) }
    fun Login(api: ApiClient, onLoggedIn: () -> Unit, composer: Composer, changed: Int) = compose(composer, changed) { Login(api, onLoggedIn) }
    fun Dashboard(api: ApiClient, onLogout: () -> Unit, composer: Composer, changed: Int) = compose(composer, changed) { Dashboard(api, onLogout) }

    @Composable
    @JvmName("splashScreen")
    fun Splash() {
        // Centres the shared splash content on the whole screen.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            ComposableSingletonsMainActivity.splashContent()
        }
    }

    @Composable
    @JvmName("disclosureScreen")
    fun Disclosure(onAccept: () -> Unit) {
        Column(Modifier.fillMaxSize()) {
            // The disclosure content is invoked with this column as its scope, so its children
            // stack vertically.
            DisclosureContent(onAccept).invoke(this)
        }
    }

    /**
     * Drives three modes through one form: "login", "register" and "reset". The email and password
     * fields always show; the code row shows only when needsCode is true; the confirm field shows
     * outside login mode. Both actions share error and busy with the form.
     */
    @Composable
    @JvmName("loginScreen")
    fun Login(api: ApiClient, onLoggedIn: () -> Unit) {
        // Tied to this composition, so a pending send-code or submit action is cancelled when the
        // screen leaves.
        val scope = rememberCoroutineScope()
        // Holds one of "login", "register" or "reset"; the buttons at the bottom are the only code
        // here that changes it.
        val mode = remember { mutableStateOf("login") }
        val email = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val confirmPassword = remember { mutableStateOf("") }
        val code = remember { mutableStateOf("") }
        val error = remember { mutableStateOf("") }
        val busy = remember { mutableStateOf(false) }
        // Stays null until the loader fills it. While it is null, registration asks for no code
        // and the password-reset button is hidden.
        val authOptions = remember { mutableStateOf<EmailAuthOptions?>(null) }
        // Keyed to api, so the options are loaded once for this client.
        LaunchedEffect(api) { LoginAuthOptionsLoader(api, authOptions).load() }
        // A reset always needs the emailed code; registration only when the server asks for one.
        val needsCode = mode.value == "reset" ||
            (mode.value == "register" && authOptions.value?.registrationVerificationRequired == true)
        val singletons = ComposableSingletonsMainActivity
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(30.dp)) {
            OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = singletons.emailLabel, singleLine = true)
            if (needsCode) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(code.value, { code.value = it }, Modifier.weight(1f), label = singletons.verificationCodeLabel, singleLine = true)
                    // busy is set before the launch so both buttons are disabled at the next
                    // frame. Nothing in this lambda clears it again.
                    TextButton(
                        onClick = {
                            busy.value = true
                            scope.launch { SendEmailCodeAction(api, email, mode, error, busy).run() }
                        },
                        enabled = !busy.value,
                        content = singletons.sendCodeText,
                    )
                }
            }
            // The label reads mode, so its text follows the current mode.
            OutlinedTextField(
                password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { PasswordFieldLabel(mode) },
                visualTransformation = PasswordVisualTransformation(), singleLine = true,
            )
            if (mode.value != "login") {
                OutlinedTextField(
                    confirmPassword.value, { confirmPassword.value = it }, Modifier.fillMaxWidth(), label = singletons.confirmPasswordLabel,
                    visualTransformation = PasswordVisualTransformation(), singleLine = true,
                )
            }
            // A blank message shows nothing, so clearing error is enough to hide it.
            if (error.value.isNotBlank()) {
                Text(error.value, Modifier.padding(top = 12.dp), color = Color(0xFFFF8994))
            }
            // Outside login mode, different passwords show the mismatch message and nothing is
            // sent; for example, registering with "a" and "b" never reaches the action. Otherwise
            // the old error is cleared and busy is set before the action starts.
            Button(
                onClick = {
                    if (mode.value != "login" && password.value != confirmPassword.value) {
                        error.value = "兩次輸入的密碼不一致"
                    } else {
                        busy.value = true
                        error.value = ""
                        scope.launch { ResetOrLoginAction(api, email, mode, password, code, confirmPassword, onLoggedIn, error, busy).run() }
                    }
                },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp).height(52.dp),
            ) {
                LoginButtonLabel(busy, mode)
            }
            if (mode.value == "login") {
                // Each mode switch also clears error, so a message from one mode does not stay
                // visible in the next.
                TextButton(onClick = { mode.value = "register"; error.value = "" }, content = singletons.registerPromptText)
                // Only an explicit true shows the reset entry; null options or false hide it.
                if (authOptions.value?.passwordResetAvailable == true) {
                    TextButton(onClick = { mode.value = "reset"; error.value = "" }, content = singletons.forgotPasswordText)
                }
            } else {
                TextButton(onClick = { mode.value = "login"; error.value = "" }, content = singletons.backToLoginText)
            }
        }
    }

    /**
     * Collects the tunnel's state flows and keeps the account, node, plan and dialog state in
     * remembered holders. Three effects load the account, poll a pending payment and report tunnel
     * errors, and a SideEffect keeps onVpnPermission bound to this composition. DashboardBody gets
     * every holder and renders and changes them.
     */
    @Composable
    @JvmName("dashboardScreen")
    fun Dashboard(api: ApiClient, logout: () -> Unit) {
        val scope = rememberCoroutineScope()
        // Each TunnelController flow is collected as state, so a change in the connection, the
        // active node, the underlying network or the transfer rate recomposes the dashboard.
        val connected = TunnelController.connected.collectAsState()
        val activeNodeID = TunnelController.activeNodeID.collectAsState()
        val connectionWanted = TunnelController.connectionWantedState.collectAsState()
        val underlyingNetwork = TunnelController.underlyingNetwork.collectAsState()
        val transferRate = TunnelController.transferRate.collectAsState()
        val tunnelError = TunnelController.error.collectAsState()
        val deleteDialog = remember { mutableStateOf(false) }
        val membership = remember { mutableStateOf<Membership?>(null) }
        val showPendingOrder = remember { mutableStateOf(false) }
        val purchaseDialog = remember { mutableStateOf(false) }
        val accountLoaded = remember { mutableStateOf(false) }
        val pendingOrder = remember { mutableStateOf<PaymentOrder?>(null) }
        val busy = remember { mutableStateOf(false) }
        val error = remember { mutableStateOf("") }
        val selected = remember { mutableStateOf<VpnNode?>(null) }
        val switchingNodeID = remember { mutableStateOf<Long?>(null) }
        val nodes = remember { mutableStateOf(emptyList<VpnNode>()) }
        // A snapshot map, so setting or removing one node's latency recomposes the readers of that
        // map.
        val nodeLatencies = remember { mutableStateMapOf<Long, Long>() }
        // Holds the id of the node waiting for VPN consent; null when nothing is waiting.
        val pendingConnectNodes = remember { mutableStateOf<Long?>(null) }
        // The route mode is read once, when Dashboard first composes; dashboardConnectNode passes
        // its current value to provisioning.
        val routeMode = remember { mutableStateOf(TunnelController.routeMode("global")) }
        val plans = remember { mutableStateOf(emptyList<ServicePlan>()) }
        val paymentChannels = remember { mutableStateOf(emptyList<PaymentChannelOption>()) }
        val selectedPlanID = remember { mutableStateOf<Long?>(null) }
        val selectedChannel = remember { mutableStateOf("") }
        val deletePassword = remember { mutableStateOf("") }
        // Keyed to api, so the startup load runs once while this screen stays composed.
        LaunchedEffect(api) {
            dashboardStartup(
                api, scope, busy, error, accountLoaded, membership, nodes, plans, paymentChannels, pendingOrder, selected,
                selectedPlanID, selectedChannel, nodeLatencies, purchaseDialog, logout,
            )
        }
        // Keyed on the order number, so a move to another order or to none cancels the running
        // polling and starts it again with the new value.
        LaunchedEffect(pendingOrder.value?.orderNo) {
            dashboardPaymentPolling(
                pendingOrder, api, scope, busy, error, accountLoaded, membership, nodes, plans, paymentChannels, selected,
                selectedPlanID, selectedChannel, nodeLatencies, purchaseDialog, logout,
            )
        }
        // Runs again for each distinct tunnel error value; an unchanged error does not repeat the
        // upload.
        LaunchedEffect(tunnelError.value) { dashboardTunnelErrorUpload(tunnelError, error, api) }
        // SideEffect runs after every successful composition, so the callback always closes over
        // this Dashboard's current holders.
        SideEffect {
            // The node is looked up by id in the current list, and the pending id is cleared
            // before branching, so a later result cannot reconnect the same request. When consent
            // is granted but the node has left the list, nothing happens.
            onVpnPermission = { granted ->
                val node = nodes.value.firstOrNull { it.id == pendingConnectNodes.value }
                pendingConnectNodes.value = null
                if (!granted) {
                    error.value = "VPN 尚未獲得系統授權"
                } else if (node != null) {
                    // With consent now given, VpnService.prepare returns null, so this second call
                    // goes straight on to provisioning.
                    dashboardConnectNode(
                        this@MainActivity, vpnPermission, busy, connected, activeNodeID, selected, error, switchingNodeID, nodes,
                        nodeLatencies, pendingConnectNodes, scope, api, routeMode, node,
                    )
                }
            }
        }
        Column(Modifier.fillMaxSize()) {
            // DashboardBody gets every holder plus the activity and launcher, and is invoked with
            // the column scope and the current composer.
            DashboardBody(
                connected, activeNodeID, this@MainActivity, vpnPermission, scope, api, logout, deleteDialog, membership,
                showPendingOrder, purchaseDialog, accountLoaded, pendingOrder, busy, error, connectionWanted, selected,
                switchingNodeID, nodes, nodeLatencies, pendingConnectNodes, routeMode, underlyingNetwork, transferRate, plans,
                paymentChannels, selectedPlanID, selectedChannel, deletePassword,
            ).invoke(this, currentComposer, 0)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun compose(composer: Composer, changed: Int, content: @Composable () -> Unit) =
        (content as (Composer, Int) -> Unit)(composer, changed)

    companion object {
        val Mint = Color(0xFF46E3C2)
        val Muted = Color(0xFF8C9BAB)
        val Navy = Color(0xFF081522)
        val Panel = Color(0xFF112232)
        // The index in this list is the number of divisions by 1024 that formatBytes has made.
        private val BYTE_UNITS = listOf("B", "KB", "MB", "GB", "TB")

        // The dashboard's states, read and written by the compiled pieces under these names.
        fun dashboardMembership(membership: State<Membership?>) = membership.value
        fun dashboardAccountLoaded(accountLoaded: State<Boolean>) = accountLoaded.value
        fun dashboardPlans(plans: State<List<ServicePlan>>) = plans.value
        fun dashboardPaymentChannels(paymentChannels: State<List<PaymentChannelOption>>) = paymentChannels.value
        fun dashboardSelectedPlanId(selectedPlanID: State<Long?>) = selectedPlanID.value
        fun dashboardSetSelectedPlanId(selectedPlanID: MutableState<Long?>, id: Long) { selectedPlanID.value = id }
        fun dashboardSelectedChannel(selectedChannel: State<String>) = selectedChannel.value
        fun dashboardSetSelectedChannel(selectedChannel: MutableState<String>, channel: String) { selectedChannel.value = channel }
        fun dashboardPurchaseDialog(purchaseDialog: State<Boolean>) = purchaseDialog.value
        fun dashboardShowPendingOrder(showPendingOrder: State<Boolean>) = showPendingOrder.value
        fun dashboardDeleteDialog(deleteDialog: State<Boolean>) = deleteDialog.value
        fun dashboardSetDeleteDialog(deleteDialog: MutableState<Boolean>, open: Boolean) { deleteDialog.value = open }
        fun dashboardDeletePassword(deletePassword: State<String>) = deletePassword.value
        fun dashboardSetDeletePassword(deletePassword: MutableState<String>, password: String) { deletePassword.value = password }
        fun dashboardConnected(connected: State<Boolean>) = connected.value
        fun dashboardWaiting(connectionWanted: State<Boolean>) = connectionWanted.value
        fun dashboardActiveNodeId(activeNodeID: State<Long>) = activeNodeID.value
        fun dashboardSwitchingNodeId(switchingNodeID: State<Long?>) = switchingNodeID.value
        fun dashboardNodes(nodes: State<List<VpnNode>>) = nodes.value
        fun dashboardSelectedNode(selected: State<VpnNode?>) = selected.value
        fun dashboardRouteMode(routeMode: State<String>) = routeMode.value
        fun dashboardSetRouteMode(routeMode: MutableState<String>, mode: String) { routeMode.value = mode }
        fun dashboardUnderlyingNetwork(underlyingNetwork: State<String>) = underlyingNetwork.value
        fun dashboardTransferRate(transferRate: State<TunnelController.TransferRate>) = transferRate.value
        fun dashboardError(error: State<String>) = error.value
        fun dashboardSetError(error: MutableState<String>, message: String) { error.value = message }
        fun dashboardSetBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
        // isBusy, setBusy and the other plain names here act on the same holders as the
        // dashboard-prefixed accessors above.
        fun isBusy(busy: State<Boolean>) = busy.value
        fun isConnected(connected: State<Boolean>) = connected.value
        fun isConnectionWanted(connectionWanted: State<Boolean>) = connectionWanted.value
        fun getError(error: State<String>) = error.value
        fun getPendingOrder(pendingOrder: State<PaymentOrder?>) = pendingOrder.value
        fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
        fun setError(error: MutableState<String>, message: String) { error.value = message }
        fun setPurchaseDialog(purchaseDialog: MutableState<Boolean>, open: Boolean) { purchaseDialog.value = open }
        fun setShowPendingOrder(showPendingOrder: MutableState<Boolean>, show: Boolean) { showPendingOrder.value = show }

        /**
         * Connects to node. Without VPN consent the node waits in pendingConnectNodes while the
         * system asks; the consent result continues from there. Otherwise the node is
         * kept as the one to maintain, and its tunnel is provisioned for the saved route mode with
         * the account's key pair and brought up; a WireGuard tunnel has its exit checked. A failure
         * is shown and recorded, and stops the connection.
         */
        fun dashboardConnectNode(
            activity: MainActivity,
            permission: ActivityResultLauncher<Intent>,
            busy: MutableState<Boolean>,
            connected: State<Boolean>,
            activeNodeID: State<Long>,
            selected: MutableState<VpnNode?>,
            error: MutableState<String>,
            switchingNodeID: MutableState<Long?>,
            nodes: MutableState<List<VpnNode>>,
            nodeLatencies: SnapshotStateMap<Long, Long>,
            pendingConnectNodes: MutableState<Long?>,
            scope: CoroutineScope,
            api: ApiClient,
            routeMode: MutableState<String>,
            node: VpnNode,
        ) {
            // selected is set before the consent check, so the node stays selected while consent
            // is pending or after it is refused.
            selected.value = node
            // prepare returns an intent when the user still has to consent, and null when this app
            // already may run the VPN.
            val consent = VpnService.prepare(activity)
            if (consent != null) {
                // The connect stops here; onVpnPermission picks the node up again by this id once
                // the system dialog returns.
                pendingConnectNodes.value = node.id
                permission.launch(consent)
                return
            }
            // busy and the error are touched only once consent exists; a refusal sets error from
            // the callback instead.
            busy.value = true
            error.value = ""
            // Only a change of node while connected counts as switching.
            if (connected.value && activeNodeID.value != node.id) switchingNodeID.value = node.id
            // The node is wanted before the connect, which goes ahead only for a wanted connection.
            TunnelController.preferAndMaintain(node.id)
            // Runs in Dashboard's scope, so leaving the screen cancels provisioning and
            // connecting.
            scope.launch {
                runCatching {
                    // The key pair is fetched first and passed to provision, together with the
                    // route mode as it is at this moment, not when the button was pressed.
                    val tunnel = api.provision(node, api.tunnelKeyPair(), routeMode.value)
                    TunnelController.connect(tunnel)
                    // Only WireGuard tunnels have their exit checked; a failed check counts as a
                    // connect failure and leads to the disconnect below.
                    if (tunnel.protocol == "wireguard") api.validateTunnelExit(tunnel.routePolicy)
                }.onFailure {
                    // Leaving the screen cancels the connect; that is no connection failure.
                    if (it is CancellationException) throw it
                    // Falls back to a fixed message when the exception has no message of its own.
                    error.value = it.message ?: "連線失敗"
                    CrashReporter.recordHandled("tunnel_connect", it.message ?: "連線失敗", it, node.name, routeMode.value)
                    // A failing disconnect is swallowed, so the two state resets below still run.
                    runCatching { TunnelController.disconnect() }
                }
                // Reached after both success and handled failure. A rethrown cancellation skips
                // these lines, but only after the screen's scope has already ended.
                switchingNodeID.value = null
                busy.value = false
            }
        }
    }
}

/**
 * Loads the account behind the dashboard: membership (or none), nodes, plans, payment channels
 * and a pending order. Selections are kept while their item is still offered, otherwise the
 * preferred node, the first plan and the first channel are chosen; latencies are measured last.
 * A session the server no longer accepts logs out. The work runs in scope, so a click can start it.
 */
internal fun loadNodes(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    api: ApiClient,
    accountLoaded: MutableState<Boolean>,
    membership: MutableState<Membership?>,
    nodes: MutableState<List<VpnNode>>,
    plans: MutableState<List<ServicePlan>>,
    paymentChannels: MutableState<List<PaymentChannelOption>>,
    pendingOrder: MutableState<PaymentOrder?>,
    selected: MutableState<VpnNode?>,
    selectedPlanID: MutableState<Long?>,
    selectedChannel: MutableState<String>,
    nodeLatencies: SnapshotStateMap<Long, Long>,
    purchaseDialog: MutableState<Boolean>,
    logout: () -> Unit,
) {
    // Set before the launch, so the UI shows the busy state at once, even before the first request
    // is sent.
    busy.value = true
    error.value = ""
    scope.launch {
        // The five requests run one after another, and any failure discards all of them. For
        // example, if the plans call fails, the membership, nodes and channels already fetched are
        // not applied either.
        val load = runCatching {
            AccountLoad(
                api.membershipOrNull(),
                api.nodes(),
                api.plans(),
                api.paymentChannels(),
                api.paymentOrders().firstOrNull { it.status == "pending" },
            )
        }
        load.onSuccess { account ->
            // A paid order ends the purchase, so its dialog closes with this reload.
            if (pendingOrder.value?.status == "paid") purchaseDialog.value = false
            membership.value = account.membership
            nodes.value = account.nodes
            plans.value = account.plans
            paymentChannels.value = account.channels
            pendingOrder.value = account.pendingOrder
            // Example: a previously selected id 7 that is still listed selects the fresh node 7;
            // otherwise the preferred node, otherwise the first. An empty list clears the
            // selection.
            selected.value = account.nodes.firstOrNull { it.id == selected.value?.id }
                ?: account.nodes.firstOrNull { it.id == TunnelController.preferredNodeID() }
                ?: account.nodes.firstOrNull()
            // The same rule for plans and channels: keep the current one if it is still offered,
            // else take the first. With no plans the id becomes null; with no channels it becomes
            // an empty string.
            selectedPlanID.value = (account.plans.firstOrNull { it.id == selectedPlanID.value } ?: account.plans.firstOrNull())?.id
            selectedChannel.value = (account.channels.firstOrNull { it.channel == selectedChannel.value } ?: account.channels.firstOrNull())?.channel.orEmpty()
        }.onFailure {
            // The session is checked after the failure. If ApiClient no longer holds one, the user
            // is logged out instead of seeing an error.
            if (!api.hasSession()) logout() else error.value = it.message ?: "載入帳戶資料失敗"
        }
        // Set after success and after a handled failure alike, so the dashboard stops waiting in
        // both cases.
        accountLoaded.value = true
        busy.value = false
        // Latencies are measured only after a successful load, and only after busy is cleared, so
        // the measurement does not hold up the screen.
        val account = load.getOrNull() ?: return@launch
        // A null latency removes that node's entry instead of leaving an old value in place.
        latencyResults(account.nodes, api).forEach { (id, latency) ->
            if (latency == null) nodeLatencies.remove(id) else nodeLatencies[id] = latency
        }
    }
}

/**
 * Forwards to dashboardConnectNode, with the node moved from the first argument to the last.
 */
internal fun dashboardItemClick(
    node: VpnNode,
    activity: MainActivity,
    permission: ActivityResultLauncher<Intent>,
    busy: MutableState<Boolean>,
    connected: State<Boolean>,
    activeNodeId: State<Long>,
    selected: MutableState<VpnNode?>,
    error: MutableState<String>,
    switchingNodeId: MutableState<Long?>,
    nodes: MutableState<List<VpnNode>>,
    nodeLatencies: SnapshotStateMap<Long, Long>,
    pendingConnectNodes: MutableState<Long?>,
    scope: CoroutineScope,
    client: ApiClient,
    routeMode: MutableState<String>,
) = MainActivity.dashboardConnectNode(
    activity, permission, busy, connected, activeNodeId, selected, error, switchingNodeId, nodes, nodeLatencies,
    pendingConnectNodes, scope, client, routeMode, node,
)

/**
 * These plain top-level accessors act on the same state holders as the companion's accessors.
 */
internal fun readBusy(busy: State<Boolean>) = busy.value
internal fun readSelectedChannel(selectedChannel: State<String>) = selectedChannel.value
internal fun readDeletePassword(deletePassword: State<String>) = deletePassword.value
internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
internal fun setError(error: MutableState<String>, message: String) { error.value = message }
internal fun setPendingOrder(pendingOrder: MutableState<PaymentOrder?>, order: PaymentOrder) { pendingOrder.value = order }
internal fun setShowPendingOrder(showPendingOrder: MutableState<Boolean>, show: Boolean) { showPendingOrder.value = show }
internal fun setDeleteDialogOpen(deleteDialog: MutableState<Boolean>, open: Boolean) { deleteDialog.value = open }
internal fun setDeletePassword(deletePassword: MutableState<String>, password: String) { deletePassword.value = password }
