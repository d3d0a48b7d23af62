/*
 * Draws a column that shows either the progress of a pending payment order or the plan and
 * payment-channel choices. When currentOrder is non-null with status "pending", it shows a
 * progress row, the order number, the amount with the channel's display name, a note, and a button
 * whose click writes false to showPendingOrder. Otherwise it draws one clickable card per plan,
 * marked by selectedPlanId, and, only when chosenPlan has a positive price, one radio row per
 * payment channel that writes selectedChannel. All reads and writes of the shared b0_2 holders go
 * through MainActivity helpers, and the only holders written are showPendingOrder, selectedPlanId
 * and selectedChannel.
 */
package com.qualevel.vpn

import H.L0_2
import H.Q0_2
import H.h0_2
import H.k0_2
import H.m0_2

import K.b0_2
import K.b_2

import K1.A_2

import W.a_2


import t.I_2

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * currentOrder and chosenPlan are fixed at construction, while the b0_2 holders are read anew on
 * each invoke, so new plans, channels or selections appear without building a new instance.
 */
internal class DashboardPaymentContent(
    private val currentOrder: PaymentOrder?,
    private val activity: MainActivity,
    private val chosenPlan: ServicePlan?,
    private val paymentChannels: b0_2<List<PaymentChannelOption>>,
    private val showPendingOrder: b0_2<Boolean>,
    private val plans: b0_2<List<ServicePlan>>,
    private val selectedPlanId: b0_2<Long?>,
    private val selectedChannel: b0_2<String>,
) : (Any?, Any?) -> Any? {

    /**
     * Untyped entry point. p0 must be a K.l_2 and p1 a Number, or the casts throw. The typed
     * overload does the work, and Unit is always returned.
     */
    override fun invoke(p0: Any?, p1: Any?): Any? {
        invoke(p0 as K.l_2, (p1 as Number).toInt())
        return Unit
    }

    /**
     * p0 is cast to K.p_2 throughout, so the K.l_2 passed in must be a K.p_2 or a cast throws.
     */
    fun invoke(p0: K.l_2, p1: Int) {
        // Only the low two bits of p1 are tested: for p1 = 6, 6 and 3 is 2, so when x() also
        // returns true, N() is called and nothing below runs, while p1 = 7 gives 3 and always
        // draws.
        if ((p1 and 3) == 2 && (p0 as K.p_2).x()) {
            p0.N()
            return
        }
        val modifier = W.m_2.a
        val columnModifier = A_2.T(
            androidx.compose.foundation.layout.c_2.d(androidx.compose.foundation.layout.c_2.a, 0.0f, 470f, 1),
            A_2.L(p0),
        )
        // Read once into a local, which the null check below then smart-casts, so the pending
        // branch reads orderNo, amountCents, currency and channel from that same object.
        val order = currentOrder
        // Column node
        val column = t.r_2.a(t.i_2.c, W.c_2.o, p0, 0)
        val composer = p0 as K.p_2
        // The key hash and locals are read before V() opens the node. The hash is passed to
        // setCompositeKeyHash only when O is set or the stored value differs, so an unchanged hash
        // causes no write.
        val columnKeyHash = composer.P
        val columnLocals = composer.m()
        val columnMaterialized = a_2.c(p0, columnModifier)
        composer.V()
        if (composer.O) {
            composer.l(v0.e_2.b)
        } else {
            composer.f0()
        }
        b_2.s(p0, column, v0.e_2.f)
        b_2.s(p0, columnLocals, v0.e_2.e)
        if (composer.O || composer.H() != columnKeyHash) {
            setCompositeKeyHash(composer, columnKeyHash, v0.e_2.g)
        }
        b_2.s(p0, columnMaterialized, v0.e_2.d)
        val rowAlignment = W.c_2.n
        val empty = K.k_2.a
        // The match is exact and case-sensitive: a null order, or any other status such as
        // "PENDING", falls through to the plan and channel pickers.
        if (order != null && order.status == "pending") {
            // Every S call in this method is closed by a later p(false) and every V() by a
            // p(true), and the code keeps each such pair inside one branch.
            composer.S(-1514986303)
            // Row node holding the progress indicator and the status text
            val row = I_2.a(t.i_2.a, rowAlignment, p0, 48)
            val rowKeyHash = composer.P
            val rowLocals = composer.m()
            val rowMaterialized = a_2.c(p0, modifier)
            composer.V()
            if (composer.O) {
                composer.l(v0.e_2.b)
            } else {
                composer.f0()
            }
            b_2.s(p0, row, v0.e_2.f)
            b_2.s(p0, rowLocals, v0.e_2.e)
            if (composer.O || composer.H() != rowKeyHash) {
                setCompositeKeyHash(composer, rowKeyHash, v0.e_2.g)
            }
            b_2.s(p0, rowMaterialized, v0.e_2.d)
            h0_2.a(androidx.compose.foundation.layout.c_2.g(modifier, 20f), 0L, 2f, 0L, 0, p0, 390, 26)
            Q0_2.b(
                "服務端正在主動查詢付款結果",
                androidx.compose.foundation.layout.b_2.j(modifier, 10f, 0.0f, 0.0f, 0.0f, 14),
                Color.White,
                0L,
                null,
                0L,
                0L,
                0,
                false,
                0,
                0,
                null,
                p0,
                438,
                0,
                131064,
            )
            // Matches the row's V(), so only the progress indicator and the status text sit in the
            // row, and the order number and later texts stack in the column below it.
            composer.p(true)
            Q0_2.b(
                "訂單 ${order.orderNo}",
                null,
                MainActivity.Muted,
                12.sp,
                null,
                0L,
                0L,
                0,
                false,
                0,
                0,
                null,
                p0,
                3456,
                0,
                131058,
            )
            // Shows the amount, a middle dot, then the name of the first channel option whose
            // channel equals order.channel; if none matches, the raw channel code is shown, so an
            // order on channel "x" with no "x" option reads as the amount followed by " · x".
            Q0_2.b(
                activity.formatMoney(
                    order.amountCents,
                    order.currency,
                ) + " · " +
                    (
                        MainActivity.dashboardPaymentChannels(paymentChannels)
                            .firstOrNull {
                                it.channel == order.channel
                            }?.name ?: order.channel
                        ),
                androidx.compose.foundation.layout.b_2.j(modifier, 0.0f, 10f, 0.0f, 0.0f, 13),
                Color.White,
                18.sp,
                null,
                0L,
                0L,
                0,
                false,
                0,
                0,
                null,
                p0,
                3504,
                0,
                131056,
            )
            Q0_2.b(
                "收銀台已在系統預設瀏覽器開啟。服務端主動查單是確認依據，支付回調只用於加快確認；成功後本視窗會自動關閉並刷新會員。",
                androidx.compose.foundation.layout.b_2.j(modifier, 0.0f, 12f, 0.0f, 0.0f, 13),
                MainActivity.Muted,
                0L,
                null,
                0L,
                0L,
                0,
                false,
                0,
                0,
                null,
                p0,
                438,
                0,
                131064,
            )
            // The close lambda is built only when H() returns the K.k_2.a sentinel and is then
            // stored through c0, so later passes reuse the same instance; it is not keyed on
            // anything because it captures only showPendingOrder.
            composer.S(5004770)
            var onClose = composer.H()
            if (onClose === empty) {
                onClose = {
                    MainActivity.setShowPendingOrder(showPendingOrder, false)
                }
                composer.c0(onClose)
            }
            composer.p(false)
            // The button's label is otherPlansText, and its click writes false through
            // MainActivity.setShowPendingOrder.
            m0_2.d(
                onClose as () -> Any?,
                null,
                false,
                null,
                null,
                null,
                ComposableSingletonsMainActivity.otherPlansText,
                p0,
                805306374,
                510,
            )
            composer.p(false)
        } else {
            composer.S(-1514157673)
            // When dashboardPlans returns an empty list this warning is drawn, and the plan loop
            // below then runs zero times.
            composer.S(-1157223648)
            if (MainActivity.dashboardPlans(plans).isEmpty()) {
                Q0_2.b(
                    "後台暫未啟用可購買計劃。",
                    null,
                    Color(0xFFFF8994),
                    0L,
                    null,
                    0L,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    p0,
                    390,
                    0,
                    131066,
                )
            }
            composer.p(false)
            composer.S(-1157220205)
            // dashboardPlans is called again rather than reused, so the loop walks whatever list
            // the holder returns at this point.
            for (plan in MainActivity.dashboardPlans(plans)) {
                val planId = plan.id
                val selectedPlan = MainActivity.dashboardSelectedPlanId(selectedPlanId)
                // A null selection marks no card; with selectedPlanId holding 3, every plan whose
                // id is 3 gets the selected colour and border.
                val isSelected = selectedPlan != null && planId == selectedPlan
                val cardModifier = androidx.compose.foundation.layout.b_2.j(
                    androidx.compose.foundation.layout.c_2.a,
                    0.0f,
                    0.0f,
                    0.0f,
                    10f,
                    7,
                )
                // onSelect is rebuilt when g(plan) returns true or when H() returns the sentinel,
                // and the new lambda captures the current plan; otherwise the stored one is
                // reused.
                composer.S(-1633490746)
                val planChanged = composer.g(plan)
                var onSelect = composer.H()
                if (planChanged || onSelect === empty) {
                    onSelect = {
                        MainActivity.dashboardSetSelectedPlanId(selectedPlanId, plan.id)
                    }
                    composer.c0(onSelect)
                }
                composer.p(false)
                val clickableModifier =
                    androidx.compose.foundation.a_2.d(cardModifier, false, null, onSelect as () -> Any?, 7)
                // The selected card gets a fixed colour and a 1-unit Mint border. Other cards get
                // white at 0.04 and no border.
                val color =
                    if (isSelected) Color(0xFF123B43) else Color.White.copy(
                        alpha = 0.04f,
                    )
                val border = if (isSelected) BorderStroke(1.dp, MainActivity.Mint) else null
                // RoundedCornerShape(12) takes a percentage, so the corners are 12% of the card's
                // smaller side; the card body is PlanItemContent given isSelected, the plan, the
                // activity and selectedPlanId.
                L0_2.a(
                    clickableModifier,
                    RoundedCornerShape(12),
                    color,
                    0.0f,
                    border,
                    S.j_2.d(
                        809356886,
                        @Composable { PlanItemContent(isSelected, plan, activity, selectedPlanId)() },
                        p0,
                    ),
                    p0,
                    12582912,
                    56,
                )
            }
            composer.p(false)
            // Payment choices appear only for a paid plan: a null chosenPlan counts as 0 and hides
            // them, and so does a priceCents of 0, while 1 or more shows them. chosenPlan is a
            // constructor value, not read from selectedPlanId, so picking a card above changes
            // this only when the caller passes a new chosenPlan.
            if ((
                chosenPlan?.priceCents
                    ?: 0L
                )
                >
                0L
            ) {
                Q0_2.b(
                    "付款方式",
                    androidx.compose.foundation.layout.b_2.i(modifier, 0.0f, 8f, 1),
                    Color.White,
                    0L,
                    FontWeight.SemiBold,
                    0L,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    p0,
                    197046,
                    0,
                    131032,
                )
                composer.S(-1157187791)
                // Drawn only when no channels are configured; the loop below then adds no rows, so
                // no channel can be chosen here.
                if (MainActivity.dashboardPaymentChannels(paymentChannels).isEmpty()) {
                    Q0_2.b(
                        "後台尚未開啟付款方式，請聯絡客戶服務。",
                        null,
                        Color(0xFFFF8994),
                        0L,
                        null,
                        0L,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        p0,
                        390,
                        0,
                        131066,
                    )
                }
                composer.p(false)
                // For each channel, both the whole row and its radio button write option.channel
                // into selectedChannel. Each does so through its own lambda, rebuilt on g(option)
                // in the same way as onSelect above.
                for (option in MainActivity.dashboardPaymentChannels(paymentChannels)) {
                    composer.S(-1633490746)
                    val optionChanged = composer.g(option)
                    var onRowClick = composer.H()
                    if (optionChanged || onRowClick === empty) {
                        onRowClick = {
                            MainActivity.dashboardSetSelectedChannel(selectedChannel, option.channel)
                        }
                        composer.c0(onRowClick)
                    }
                    composer.p(false)
                    val rowModifier = androidx.compose.foundation.layout.b_2.i(
                        androidx.compose.foundation.a_2.d(
                            androidx.compose.foundation.layout.c_2.a,
                            false,
                            null,
                            onRowClick as () -> Any?,
                            7,
                        ),
                        0.0f,
                        4f,
                        1,
                    )
                    // Row node holding the radio button and the channel name
                    val row = I_2.a(t.i_2.a, rowAlignment, p0, 48)
                    val rowKeyHash = composer.P
                    val rowLocals = composer.m()
                    val rowMaterialized = a_2.c(p0, rowModifier)
                    composer.V()
                    if (composer.O) {
                        composer.l(v0.e_2.b)
                    } else {
                        composer.f0()
                    }
                    b_2.s(p0, row, v0.e_2.f)
                    b_2.s(p0, rowLocals, v0.e_2.e)
                    if (composer.O || composer.H() != rowKeyHash) {
                        setCompositeKeyHash(composer, rowKeyHash, v0.e_2.g)
                    }
                    b_2.s(p0, rowMaterialized, v0.e_2.d)
                    // Plain string equality: if selectedChannel holds a value that no option has,
                    // every radio is unselected, and two options sharing a channel are both
                    // marked.
                    val isSelected =
                        MainActivity.dashboardSelectedChannel(selectedChannel) == option.channel
                    composer.S(-1633490746)
                    val radioChanged = composer.g(option)
                    var onRadioClick = composer.H()
                    if (radioChanged || onRadioClick === empty) {
                        onRadioClick = {
                            MainActivity.dashboardSetSelectedChannel(selectedChannel, option.channel)
                        }
                        composer.c0(onRadioClick)
                    }
                    composer.p(false)
                    k0_2.a(
                        isSelected,
                        onRadioClick as () -> Any?,
                        null,
                        false,
                        null,
                        p0,
                        0,
                    )
                    Q0_2.b(
                        option.name,
                        null,
                        Color.White,
                        0L,
                        null,
                        0L,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        p0,
                        384,
                        0,
                        131066,
                    )
                    // Matches this option's row V(), so each option is its own row in the column.
                    composer.p(true)
                }
            }
            // Closes the else-branch S started before the plan list.
            composer.p(false)
        }
        // Matches the column's V() at the top; it runs on both branches, after each branch's own
        // closing calls.
        composer.p(true)
    }
}
