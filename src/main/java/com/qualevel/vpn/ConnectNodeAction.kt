/*
 * Wraps one node and the shared dashboard state in a no-argument callable, so a click handler can
 * start a connection to that node later. Both invoke and connect pass every captured value
 * unchanged, with node last, to MainActivity.dashboardConnectNode. Nothing is stored or checked
 * here.
 */
package com.qualevel.vpn

import K.X0_2
import K.b0_2
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

internal class ConnectNodeAction(
    private val node: VpnNode,
    private val activity: MainActivity,
    private val permission: ActivityResultLauncher<Intent>,
    private val busy: b0_2<Boolean>,
    private val connected: X0_2<Boolean>,
    private val activeNodeID: X0_2<Long>,
    private val selected: b0_2<VpnNode?>,
    private val error: b0_2<String>,
    private val switchingNodeID: b0_2<Long?>,
    private val nodes: b0_2<List<VpnNode>>,
    private val nodeLatencies: SnapshotStateMap<Long, Long>,
    private val pendingConnectNodes: b0_2<Long?>,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val routeMode: b0_2<String>,
) : () -> Any? {
    /**
     * Runs connect and returns Unit, which lets the object be used as the () -> Any? function type
     * it declares.
     */
    override fun invoke(): Any? {
        connect()
        return Unit
    }

    fun connect() {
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
    }
}
