/*
 * Pairs a node's id with its measured latency, which may be null.
 */
package com.qualevel.vpn

internal suspend fun measureNodeLatency(node: VpnNode, client: ApiClient): Pair<Long, Long?> = node.id to client.measureLatency(node)
