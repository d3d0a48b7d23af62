package com.qualevel.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Measures every node concurrently and waits for all results.
internal suspend fun CoroutineScope.latencyResults(availableNodes: List<VpnNode>, client: ApiClient): List<Pair<Long, Long?>> =
    availableNodes.map { node ->
        async { measureNodeLatency(node, client) }
    }.awaitAll()
