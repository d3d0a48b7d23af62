/*
 * Creates a payment order for a plan and routes the result into shared Compose state. A created
 * order becomes the pending order. A paid order triggers loadNodes, which receives most of the
 * other parameters unchanged, and any other status opens its payment URL through the activity.
 * Failures land in error, and busy is cleared at the end on every path except cancellation.
 */
package com.qualevel.vpn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun createPaymentOrder(
    client: ApiClient,
    plan: ServicePlan,
    selectedChannel: MutableState<String>,
    activity: MainActivity,
    pendingOrder: MutableState<PaymentOrder?>,
    showPendingOrder: MutableState<Boolean>,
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
    nodeLatencies: SnapshotStateMap<Long, Long>,
    purchaseDialog: MutableState<Boolean>,
    logout: () -> Unit,
) {
    // Choosing the channel and sending the request both sit inside runCatching, so either failure
    // ends up in error rather than escaping the coroutine; a cancellation of the caller is passed on.
    val result = runCatching {
        // Free plans are ordered through the "free" channel instead of the selected one.
        val channel = if (plan.priceCents == 0L) "free" else readSelectedChannel(selectedChannel)
        client.createPaymentOrder(plan.id, channel)
    }
    val created = result.getOrNull()
    val err = result.exceptionOrNull()
    // Rethrowing keeps the coroutine's cancellation intact, but busy is then left as it was
    // because setBusy below is skipped.
    if (err is CancellationException) throw err
    if (err == null && created != null) {
        setPendingOrder(pendingOrder, created)
        // The pending-order view shows only for status "pending"; a "paid" order, or any other
        // status, sets it false.
        setShowPendingOrder(showPendingOrder, created.status == "pending")
        if (created.status == "paid") {
            loadNodes(
                scope,
                busy,
                error,
                client,
                accountLoaded,
                membership,
                nodes,
                plans,
                paymentChannels,
                pendingOrder,
                selected,
                selectedPlanID,
                selectedChannel,
                nodeLatencies,
                purchaseDialog,
                logout,
            )
        } else {
            // Reached for "pending" and every other non-paid status alike.
            activity.openURL(created.paymentURL)
        }
    }
    val message = err?.message
    if (err != null) {
        // A null exception message falls back to a generic order-creation failure text.
        setError(error, message ?: "建立付款訂單失敗")
    }
    setBusy(busy, false)
}
