/*
 * Renders the payment action button in one of two modes. When the current order is pending, the
 * button only reopens that order's payment URL, and it is disabled if the URL is blank. Otherwise
 * it starts a new order: a click marks busy, clears the error and launches createPaymentOrder in
 * scope. That call later clears busy itself and updates the pending-order, account and node state
 * passed through here. The label comes from ChosenPlanButtonText.
 */
package com.qualevel.vpn

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PaymentButtonContent(
    private val currentOrder: PaymentOrder?,
    private val activity: MainActivity,
    private val chosenPlan: ServicePlan?,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val logout: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val selectedChannel: MutableState<String>,
    private val error: MutableState<String>,
    private val pendingOrder: MutableState<PaymentOrder?>,
    private val showPendingOrder: MutableState<Boolean>,
    private val accountLoaded: MutableState<Boolean>,
    private val membership: MutableState<Membership?>,
    private val nodes: MutableState<List<VpnNode>>,
    private val plans: MutableState<List<ServicePlan>>,
    private val paymentChannels: MutableState<List<PaymentChannelOption>>,
    private val selected: MutableState<VpnNode?>,
    private val selectedPlanID: MutableState<Long?>,
    private val nodeLatencies: SnapshotStateMap<Long, Long>,
    private val purchaseDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        if (currentOrder != null && currentOrder.status == "pending") {
            // A pending order only reopens its payment page.
            val openPayment: () -> Unit =
                remember(activity, currentOrder) {
                    { activity.openURL(currentOrder.paymentURL) }
                }
            TextButton(
                onClick = openPayment,
                enabled = currentOrder.paymentURL.isNotBlank(),
                content = ComposableSingletonsMainActivity.openPaymentPageText,
            )
        } else {
            // Enabled only when nothing is busy and a plan is chosen, and a paid plan also needs a
            // selected channel. For example, priceCents 0 with a blank channel is still enabled,
            // while 990 with a blank channel is not.
            val enabled =
                !readBusy(busy) && chosenPlan != null &&
                    (chosenPlan.priceCents == 0L || readSelectedChannel(selectedChannel).isNotBlank())
            // The remember keys cover only chosenPlan, scope, api, logout and activity. The
            // MutableState fields are not keys, so a cached lambda keeps the states it first
            // captured.
            val startPayment: () -> Unit =
                remember(chosenPlan, scope, api, logout, activity) {
                    startPayment@{
                        // Guards a null plan inside the lambda so that createPaymentOrder receives
                        // a non-null plan.
                        if (chosenPlan == null) {
                            return@startPayment
                        }
                        // busy goes true before the launch so the button disables at once;
                        // createPaymentOrder resets it when it finishes.
                        setBusy(busy, true)
                        setError(error, "")
                        scope.launch {
                            createPaymentOrder(
                                api,
                                chosenPlan,
                                selectedChannel,
                                activity,
                                pendingOrder,
                                showPendingOrder,
                                scope,
                                busy,
                                error,
                                accountLoaded,
                                membership,
                                nodes,
                                plans,
                                paymentChannels,
                                selected,
                                selectedPlanID,
                                nodeLatencies,
                                purchaseDialog,
                                logout,
                            )
                        }
                    }
                }
            TextButton(
                onClick = startPayment,
                enabled = enabled,
            ) {
                ChosenPlanButtonText(chosenPlan)(this)
            }
        }
    }
}
