/*
 * Draws the dashboard's connection row: a round toggle button, then a weighted column with a
 * title, a subtitle and the route-mode selector. Every text and color is read on each call from
 * the captured state through the MainActivity.dashboard* accessors, so one object serves the
 * connected, waiting and disconnected looks. The button's click handler is cached in composerImpl
 * and rebuilt only when one of the checked inputs changes. Clicking it runs toggleConnection,
 * which either starts dashboardConnectNode for the selected node or launches disconnectTunnel in
 * scope.
 */
package com.qualevel.vpn

import H.B0_2
import H.L0_2
import H.Q0_2
import K.X0_2
import K.b0_2
import K.l_2
import K.p_2
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.b_2
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import t.I_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every field is a reference passed in by the caller, and the class keeps no state of its own
 * beyond them.
 */
internal class DashboardContent(
    private val connected: X0_2<Boolean>,
    private val connectionWanted: X0_2<Boolean>,
    private val scope: CoroutineScope,
    private val activeNodeID: X0_2<Long>,
    private val activity: MainActivity,
    private val permission: ActivityResultLauncher<Intent>,
    private val api: ApiClient,
    private val busy: b0_2<Boolean>,
    private val error: b0_2<String>,
    private val selected: b0_2<VpnNode?>,
    private val switchingNodeID: b0_2<Long?>,
    private val nodes: b0_2<List<VpnNode>>,
    private val nodeLatencies: SnapshotStateMap<Long, Long>,
    private val pendingConnectNodes: b0_2<Long?>,
    private val routeMode: b0_2<String>,
    private val underlyingNetwork: X0_2<String>,
    private val transferRate: X0_2<TunnelController.TransferRate>,
) : (Any?, Any?) -> Any? {
    /**
     * Entry used through the (Any?, Any?) -> Any? type. p1 must be an l_2 and p2 a Number,
     * otherwise the casts throw ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        invoke(p1 as l_2, (p2 as Number).toInt())
        return Unit
    }

    fun invoke(composer: l_2, flags: Int) {
        // The body is skipped only when the low two bits of flags equal 2 and composerImpl.x()
        // returns true; then N() is called and nothing is emitted. Flags such as 0 or 3 always run
        // the full body.
        if (flags and 3 == 2) {
            val composerImpl = composer as p_2
            if (composerImpl.x()) {
                composerImpl.N()
                return
            }
        }
        val fillWidth = androidx.compose.foundation.layout.c_2.a
        // The same 12f value is also passed to the button call below, so changing it affects both
        // places.
        val spacing = 12f
        val rowModifier = b_2.g(fillWidth, spacing)
        val centerVertically = W.c_2.n
        val rowArrangement = t.i_2.a
        val rowMeasurePolicy = I_2.a(rowArrangement, centerVertically, composer, 48)
        val composerImpl = composer as p_2
        val rowKeyHash = composerImpl.P
        val rowLocals = composerImpl.m()
        val rowNodeModifier = W.a_2.c(composer, rowModifier)
        val nodeFactory = v0.e_2.b
        val applier = composerImpl.a
        // The two V() calls in this method are balanced by the two p(true) calls at its end, so
        // adding or removing a nested group needs a matching change there.
        composerImpl.V()
        if (composerImpl.O) {
            composerImpl.l(nodeFactory)
        } else {
            composerImpl.f0()
        }
        val setMeasurePolicy = v0.e_2.f
        K.b_2.s(composer, rowMeasurePolicy, setMeasurePolicy)
        val setLocals = v0.e_2.e
        K.b_2.s(composer, rowLocals, setLocals)
        val setKeyHash = v0.e_2.g
        // The key hash is written when O is true or when the value from H() differs from
        // rowKeyHash, so an unchanged key causes no write.
        if (composerImpl.O || composerImpl.H() != rowKeyHash) {
            setCompositeKeyHash(composerImpl, rowKeyHash, setKeyHash)
        }
        val setModifier = v0.e_2.d
        K.b_2.s(composer, rowNodeModifier, setModifier)
        val buttonShape = CircleShape
        // The button color follows dashboardConnected: MainActivity.Mint while connected, the
        // fixed Color value otherwise.
        val buttonColor = if (MainActivity.dashboardConnected(connected)) MainActivity.Mint else Color(0xFF14283A)
        composerImpl.S(-1224400529)
        // invalid is the OR of these seven checks. The handler also captures busy, error, selected
        // and others that are not compared here, so any new value that must rebuild the handler
        // has to be added to this chain.
        val invalid = composerImpl.g(connected) or composerImpl.g(connectionWanted) or composerImpl.i(scope) or
            composerImpl.g(activeNodeID) or composerImpl.i(activity) or composerImpl.i(permission) or
            composerImpl.i(api)
        var onToggle = composerImpl.H()
        // A new handler is built when invalid is true or H() returns the same object as K.k_2.a;
        // otherwise the cached one is reused as is.
        if (invalid || onToggle === K.k_2.a) {
            onToggle = object : () -> Any? {
                override fun invoke(): Any? = toggleConnection(
                    scope,
                    connected,
                    connectionWanted,
                    busy,
                    error,
                    selected,
                    activity,
                    permission,
                    activeNodeID,
                    switchingNodeID,
                    nodes,
                    nodeLatencies,
                    pendingConnectNodes,
                    api,
                    routeMode,
                )
            }
            // Only a freshly built handler is passed to c0; a reused one is not written again.
            composerImpl.c0(onToggle)
        }
        val toggleAction = onToggle as () -> Any?
        composerImpl.p(false)
        // The button gets the toggle handler, CircleShape, buttonColor and the 12f value. Its
        // content is a ConnectionButton built from busy, connected and connectionWanted.
        L0_2.b(
            toggleAction,
            null,
            false,
            buttonShape,
            buttonColor,
            0L,
            spacing,
            null,
            null,
            S.j_2.d(-1880809869, ConnectionButton(busy, connected, connectionWanted), composer),
            composer,
            12582912,
            870,
        )
        t.b_2.a(composer, androidx.compose.foundation.layout.c_2.j(14f))
        if (!(1.0f > 0.0)) {
            throw IllegalArgumentException("invalid weight; must be greater than zero")
        }
        // Weight 1.0 with fill set to true lets the column take the row width left over after the
        // button and the 14f element.
        val weight = LayoutWeightElement(1.0f, true)
        val columnMeasurePolicy = t.r_2.a(t.i_2.c, W.c_2.o, composer, 0)
        val columnKeyHash = composerImpl.P
        val columnLocals = composerImpl.m()
        val columnNodeModifier = W.a_2.c(composer, weight)
        composerImpl.V()
        if (composerImpl.O) {
            composerImpl.l(nodeFactory)
        } else {
            composerImpl.f0()
        }
        K.b_2.s(composer, columnMeasurePolicy, setMeasurePolicy)
        K.b_2.s(composer, columnLocals, setLocals)
        if (composerImpl.O || composerImpl.H() != columnKeyHash) {
            setCompositeKeyHash(composerImpl, columnKeyHash, setKeyHash)
        }
        K.b_2.s(composer, columnNodeModifier, setModifier)
        // Title priority: a pending switch, then connected, then waiting, then the selected node.
        // For example, when connected with activeNodeID 7 and a node with id 7 in nodes, that
        // node's name is shown. If no node has id 7, the fixed connected text appears instead.
        // With nothing selected, a fixed prompt is shown.
        val title = if (MainActivity.dashboardSwitchingNodeId(switchingNodeID) != null) {
            "正在切換線路"
        } else if (MainActivity.dashboardConnected(connected)) {
            MainActivity.dashboardNodes(nodes)
                .firstOrNull { it.id == MainActivity.dashboardActiveNodeId(activeNodeID) }
                ?.name ?: "VPN 已連線"
        } else if (MainActivity.dashboardWaiting(connectionWanted)) {
            "正在等待可用線路"
        } else {
            MainActivity.dashboardSelectedNode(selected)?.name ?: "請選擇節點"
        }
        Q0_2.b(
            title,
            null,
            if (MainActivity.dashboardConnected(connected)) MainActivity.Mint else Color.White,
            0L,
            FontWeight.SemiBold,
            0L,
            0L,
            0,
            false,
            0,
            0,
            null,
            composer,
            196608,
            0,
            131034,
        )
        // When connected, the subtitle shows the network name and then the download and upload
        // rates from formatRate. Otherwise it is a fixed line picked by route mode. Any value
        // other than bypass_china or china_direct, including global, falls to the else text.
        val subtitle = if (MainActivity.dashboardConnected(connected)) {
            "${MainActivity.dashboardUnderlyingNetwork(underlyingNetwork)} · ↓ " +
                activity.formatRate(MainActivity.dashboardTransferRate(transferRate).downloadBytesPerSecond) +
                "  ↑ " +
                activity.formatRate(MainActivity.dashboardTransferRate(transferRate).uploadBytesPerSecond)
        } else {
            when (MainActivity.dashboardRouteMode(routeMode)) {
                "bypass_china" -> "GFW 列表走 VPN，其他流量直連"
                "china_direct" -> "內地域名與 IP 直連，其他流量走 VPN"
                else -> "所有流量通過 VPN"
            }
        }
        val mutedColor = MainActivity.Muted
        val subtitleSize = 11.sp
        Q0_2.b(
            subtitle,
            b_2.j(W.m_2.a, 0.0f, 4f, 0.0f, 7f, 5),
            mutedColor,
            subtitleSize,
            null,
            0L,
            0L,
            0,
            false,
            0,
            0,
            null,
            composer,
            3504,
            0,
            131056,
        )
        // The selector spans the column width and receives routeMode and connected. Its buttons
        // are disabled while connected.
        B0_2.b(
            androidx.compose.foundation.layout.c_2.a,
            0.0f,
            S.j_2.d(-1105441549, SelectRouteModeContent(routeMode, connected), composer),
            composer,
            390,
        )
        // These two p(true) calls close the column and then the row, in that order.
        composerImpl.p(true)
        composerImpl.p(true)
    }

    companion object {
        // Disconnects while connected or waiting for a route; otherwise connects the selected node.
        private fun toggleConnection(
            scope: CoroutineScope,
            connected: X0_2<Boolean>,
            connectionWanted: X0_2<Boolean>,
            busy: b0_2<Boolean>,
            error: b0_2<String>,
            selected: b0_2<VpnNode?>,
            activity: MainActivity,
            permission: ActivityResultLauncher<Intent>,
            activeNodeID: X0_2<Long>,
            switchingNodeID: b0_2<Long?>,
            nodes: b0_2<List<VpnNode>>,
            nodeLatencies: SnapshotStateMap<Long, Long>,
            pendingConnectNodes: b0_2<Long?>,
            api: ApiClient,
            routeMode: b0_2<String>,
        ) {
            // Connection runs only when the state is neither connected nor waiting. For example,
            // connected false with connectionWanted true takes the disconnect path below.
            val isConnected = MainActivity.dashboardConnected(connected)
            if (!isConnected && !MainActivity.dashboardWaiting(connectionWanted)) {
                val node = MainActivity.dashboardSelectedNode(selected)
                if (node == null) {
                    // A missing selection sets an error and returns without raising busy or
                    // launching anything.
                    MainActivity.dashboardSetError(error, "請選擇可用節點")
                    return
                }
                MainActivity.dashboardConnectNode(
                    activity,
                    permission,
                    busy,
                    connected,
                    activeNodeID,
                    selected,
                    error,
                    switchingNodeID,
                    nodes,
                    nodeLatencies,
                    pendingConnectNodes,
                    scope,
                    api,
                    routeMode,
                    node,
                )
                return
            }
            // Busy is raised before disconnectTunnel is launched, and that reset receives
            // both busy and error. The disconnect path never looks at the selected node.
            MainActivity.dashboardSetBusy(busy, true)
            // disconnectTunnel runs inside scope, so toggleConnection returns before the
            // disconnect finishes.
            scope.launch { disconnectTunnel(error, busy) }
        }
    }
}
