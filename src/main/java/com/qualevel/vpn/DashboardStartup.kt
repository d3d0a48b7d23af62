/*
 * Tries to make the session persistent, loads dashboard data with loadNodes, and then uploads
 * queued errors right away and every ten seconds after that. The loop never returns, so the
 * calling coroutine must be cancelled to stop it.
 */
package com.qualevel.vpn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun dashboardStartup(
    api: ApiClient,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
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
    // A failed session call is swallowed so that data loading still runs.
    runCatching { api.ensurePersistentSession() }
    loadNodes(
        scope = scope,
        busy = busy,
        error = error,
        api = api,
        accountLoaded = accountLoaded,
        membership = membership,
        nodes = nodes,
        plans = plans,
        paymentChannels = paymentChannels,
        pendingOrder = pendingOrder,
        selected = selected,
        selectedPlanID = selectedPlanID,
        selectedChannel = selectedChannel,
        nodeLatencies = nodeLatencies,
        purchaseDialog = purchaseDialog,
        logout = logout,
    )
    // Uploading before the loop means the first attempt does not wait ten seconds.
    runCatching { api.uploadPendingErrors() }

    // Retry uploading queued errors every 10 seconds; failures are ignored.
    while (true) {
        delay(10_000)
        runCatching { api.uploadPendingErrors() }
    }
}
