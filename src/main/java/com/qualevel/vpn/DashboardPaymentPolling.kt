/*
 * Polls the server every three seconds for the status of a pending payment order and writes each
 * fetched order back into shared Compose state. When the order turns paid, it reloads the
 * dashboard data through loadNodes, passing along all the state holders it received.
 */
package com.qualevel.vpn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun dashboardPaymentPolling(
    pendingOrder: MutableState<PaymentOrder?>,
    api: ApiClient,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    accountLoaded: MutableState<Boolean>,
    membership: MutableState<Membership?>,
    nodes: MutableState<List<VpnNode>>,
    plans: MutableState<List<ServicePlan>>,
    paymentChannels: MutableState<List<PaymentChannelOption>>,
    selected: MutableState<VpnNode?>,
    selectedPlanID: MutableState<Long?>,
    selectedChannel: MutableState<String>,
    nodeLatencies: SnapshotStateMap<Long, Long>,
    purchaseDialog: MutableState<Boolean>,
    logout: () -> Unit,
) {
    // The order number is captured once. If pendingOrder is replaced with a different order, the
    // loop condition fails and polling ends. With no order, nothing is polled.
    val orderNo = pendingOrder.value?.orderNo ?: return
    // Poll every 3 seconds while the same order is still pending.
    while (pendingOrder.value?.orderNo == orderNo &&
        pendingOrder.value?.status == "pending"
    ) {
        delay(3_000)
        // A failed request yields null and is skipped, so a network error only delays the next
        // attempt instead of ending polling.
        val updated = runCatching { api.paymentOrder(orderNo) }.getOrNull()
        if (updated != null) {
            // Storing the update also controls the loop exit: any status other than pending, such
            // as paid, ends the loop after this pass.
            pendingOrder.value = updated
            if (updated.status == "paid") {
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
            }
        }
    }
}
