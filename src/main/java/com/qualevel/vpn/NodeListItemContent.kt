/*
 * Draws one row of a lazy list of VPN nodes as a clickable card and passes every click to
 * dashboardItemClick, along with the screen's shared state holders, launcher, scope and client.
 * The row finds its node by index in the captured list, so that list must match the lazy list's
 * item count. A node is highlighted only when the connection is up and its id equals the active
 * node id. The card body is drawn by NodeItemContent from the node, the latency map and the
 * switching id.
 */
package com.qualevel.vpn

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class NodeListItemContent(
    private val items: List<VpnNode>,
    private val connected: State<Boolean>,
    private val activeNodeId: State<Long>,
    private val activity: MainActivity,
    private val permission: ActivityResultLauncher<Intent>,
    private val scope: CoroutineScope,
    private val client: ApiClient,
    private val busy: MutableState<Boolean>,
    private val selected: MutableState<VpnNode?>,
    private val error: MutableState<String>,
    private val switchingNodeId: MutableState<Long?>,
    private val nodes: MutableState<List<VpnNode>>,
    private val nodeLatencies: SnapshotStateMap<Long, Long>,
    private val pendingConnectNodes: MutableState<Long?>,
    private val routeMode: MutableState<String>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val node = items[index]
        // Reading both State values here makes the row recompose whenever either the connection
        // flag or the active id changes.
        val active = connected.value && activeNodeId.value == node.id
        Surface(
            modifier = Modifier.fillMaxWidth().clickable(enabled = !busy.value) {
                dashboardItemClick(
                    node,
                    activity,
                    permission,
                    busy,
                    connected,
                    activeNodeId,
                    selected,
                    error,
                    switchingNodeId,
                    nodes,
                    nodeLatencies,
                    pendingConnectNodes,
                    scope,
                    client,
                    routeMode
                )
            },
            shape = RoundedCornerShape(14),
            color = if (active) Color(4279384899L) else MainActivity.Panel,
            border = if (active) BorderStroke(1.dp, MainActivity.Mint) else null
        ) {
            // A new NodeItemContent is built on each composition and invoked at once.
            NodeItemContent(node, nodeLatencies, switchingNodeId)()
        }
    }
}
