/*
 * Renders one server row: the node's name and region on the left, and on the right either a
 * spinner or its latency. Nothing is stored here. Both pieces of state are shared, caller-owned
 * Compose state, so the row recomposes when code elsewhere writes a latency for node.id or changes
 * switchingNodeID.
 */
package com.qualevel.vpn

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class NodeItemContent(
  private val node: VpnNode,
  private val nodeLatencies: SnapshotStateMap<Long, Long>,
  private val switchingNodeID: MutableState<Long?>,
) {
  @Composable
  operator fun invoke() {
    Row(
      modifier = Modifier
        .padding(horizontal = 15.dp, vertical = 13.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight(1f) makes the text column take all leftover width, which pushes the latency or
      // spinner to the row's right edge.
      Column(modifier = Modifier
        .weight(1f)) {
        Text(text = node.name, color = Color.White, fontWeight = FontWeight.SemiBold)
        // ifBlank treats empty and whitespace-only regions alike, so either one shows the fixed
        // fallback label.
        Text(
          text = node.region.ifBlank { "全球" },
          color = MainActivity.Muted,
          fontSize = 12.sp,
          modifier = Modifier.padding(top = 3.dp),
        )
      }
      // A spinner replaces the latency while this node is being switched to.
      if (switchingNodeID.value == node.id) {
        CircularProgressIndicator(
          modifier = Modifier.width(16.dp),
          color = MainActivity.Mint,
          strokeWidth = 2.dp,
        )
      } else {
        // A node with no entry in the map shows "--". A stored value of 42 shows "42 ms", and a
        // stored 0 still shows "0 ms".
        Text(
          text = nodeLatencies.get(node.id)?.let { "$it ms" } ?: "--",
          color = MainActivity.Mint,
          fontSize = 12.sp,
        )
      }
    }
  }
}
