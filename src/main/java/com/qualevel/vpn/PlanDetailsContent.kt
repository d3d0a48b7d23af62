/*
 * Builds a membership card as nested layout nodes. An outer row holds an info column with the plan
 * name and service-until text, then a status row. The status row holds a usage column with traffic
 * and device counts, followed by the action labelled by renewText. The setter values from v0.e_2
 * and the nodeFactory taken for the outer row are reused by every inner node. All text comes from
 * membership, and formatBytes is the only call made on activity.
 */
package com.qualevel.vpn

import H.Q0_2
import H.m0_2

import K.b0_2

import W.a_2

import androidx.compose.foundation.layout.b_2
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp


import t.I_2

/**
 * membership is read on each call and never written; showPendingOrder and purchaseDialog are only
 * handed to the purchase action.
 */
internal class PlanDetailsContent(
    private val membership: com.qualevel.vpn.Membership,
    private val activity: MainActivity,
    private val showPendingOrder: b0_2<Boolean>,
    private val purchaseDialog: b0_2<Boolean>,
) : (Any?, Any?) -> Any? {
    /**
     * Generic entry point. The second argument must be a Number, and its Int value becomes the
     * changed flags; the return is always Unit.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        invoke(p1 as K.l_2, (p2 as Number).toInt())
        return Unit
    }

    fun invoke(composer: K.l_2, changed: Int) {
        if ((changed and 3) == 2) {
            val skipped = composer as K.p_2
            if (skipped.x()) {
                skipped.N()
                return
            }
        }
        val modifier = W.m_2.a
        val cardPadding = b_2.h(modifier, 12f, 9f)
        val rowArrangement = t.i_2.e
        val rowAlignment = W.c_2.n
        val rowPolicy = I_2.a(rowArrangement, rowAlignment, composer, 54)
        val impl = composer as K.p_2
        // Each layout node is started, then gets its measure policy, locals, key hash and modifier.
        val rowKey = impl.P
        val rowLocals = impl.m()
        val rowModifier = a_2.c(composer, cardPadding)
        val nodeFactory = v0.e_2.b
        impl.V()
        if (impl.O) {
            impl.l(nodeFactory)
        } else {
            impl.f0()
        }
        val setPolicy = v0.e_2.f
        K.b_2.s(composer, rowPolicy, setPolicy)
        val setLocals = v0.e_2.e
        K.b_2.s(composer, rowLocals, setLocals)
        val setKey = v0.e_2.g
        if (impl.O || impl.H() != rowKey) {
            setCompositeKeyHash(impl, rowKey, setKey)
        }
        val setModifier = v0.e_2.d
        K.b_2.s(composer, rowModifier, setModifier)
        val columnArrangement = t.i_2.c
        val infoPolicy = t.r_2.a(columnArrangement, W.c_2.o, composer, 0)
        // The info column uses the same nodeFactory and its own key, captured before it starts;
        // its text ends at the impl.p(true) after the date line.
        val infoKey = impl.P
        val infoLocals = impl.m()
        val infoModifier = a_2.c(composer, modifier)
        impl.V()
        if (impl.O) {
            impl.l(nodeFactory)
        } else {
            impl.f0()
        }
        K.b_2.s(composer, infoPolicy, setPolicy)
        K.b_2.s(composer, infoLocals, setLocals)
        if (impl.O || impl.H() != infoKey) {
            setCompositeKeyHash(impl, infoKey, setKey)
        }
        K.b_2.s(composer, infoModifier, setModifier)
        Q0_2.b(
            membership.planName,
            null,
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
            composer,
            196992,
            0,
            131034
        )
        // take(10) keeps the first ten characters of serviceUntil with no parsing: a 25-character
        // value shows its first 10, and a shorter one is shown whole.
        Q0_2.b(
            "服務有效期至 ${membership.serviceUntil.take(10)}",
            null,
            MainActivity.Muted,
            11.sp,
            null,
            0L,
            0L,
            0,
            false,
            0,
            0,
            null,
            composer,
            3456,
            0,
            131058
        )
        // This impl.p(true) pairs with the info column's impl.V(), so the status row that follows
        // sits beside it in the outer row.
        impl.p(true)
        val statusPolicy = I_2.a(t.i_2.a, rowAlignment, composer, 48)
        val statusKey = impl.P
        val statusLocals = impl.m()
        val statusModifier = a_2.c(composer, modifier)
        impl.V()
        if (impl.O) {
            impl.l(nodeFactory)
        } else {
            impl.f0()
        }
        K.b_2.s(composer, statusPolicy, setPolicy)
        K.b_2.s(composer, statusLocals, setLocals)
        if (impl.O || impl.H() != statusKey) {
            setCompositeKeyHash(impl, statusKey, setKey)
        }
        K.b_2.s(composer, statusModifier, setModifier)
        // The usage column takes W.c_2.q as its alignment instead of the W.c_2.o used by the info
        // column.
        val usagePolicy = t.r_2.a(columnArrangement, W.c_2.q, composer, 48)
        val usageKey = impl.P
        val usageLocals = impl.m()
        val usageModifier = a_2.c(composer, modifier)
        impl.V()
        if (impl.O) {
            impl.l(nodeFactory)
        } else {
            impl.f0()
        }
        K.b_2.s(composer, usagePolicy, setPolicy)
        K.b_2.s(composer, usageLocals, setLocals)
        if (impl.O || impl.H() != usageKey) {
            setCompositeKeyHash(impl, usageKey, setKey)
        }
        K.b_2.s(composer, usageModifier, setModifier)
        // A negative trafficRemaining, such as -1, shows the fixed "不限流量" label; 0 or any positive
        // count is passed to activity.formatBytes and prefixed.
        Q0_2.b(
            if (membership.trafficRemaining < 0L) "不限流量" else "剩餘 ${activity.formatBytes(membership.trafficRemaining)}",
            null,
            MainActivity.Mint,
            12.sp,
            null,
            0L,
            0L,
            0,
            false,
            0,
            0,
            null,
            composer,
            3456,
            0,
            131058
        )
        // Count and limit are printed as stored with no clamping, so deviceCount 3 and deviceLimit
        // 5 give "設備 3/5", and 6 over 5 prints "設備 6/5".
        Q0_2.b(
            "設備 ${membership.deviceCount}/${membership.deviceLimit}",
            null,
            MainActivity.Muted,
            11.sp,
            null,
            0L,
            0L,
            0,
            false,
            0,
            0,
            null,
            composer,
            3456,
            0,
            131058
        )
        // A new action is built and passed to impl.c0 only when the read-back value is the K.k_2.a
        // sentinel. Otherwise the read-back value is cast to () -> Any? and used, and a value of
        // another type would fail that cast.
        var purchaseAction = endThenRememberedValue(impl, true, -1633490746)
        if (purchaseAction === K.k_2.a) {
            // Same effect as the dismiss actions built in PendingOrderContent, which
            // capture the same two states.
            purchaseAction = { dismissPendingOrder(showPendingOrder, purchaseDialog) }
            impl.c0(purchaseAction)
        }
        val onPurchase = purchaseAction as () -> Any?
        impl.p(false)
        // No busy state reaches this class, so this action gets a literal false as its third
        // argument, matching the other-plans action in PendingOrderContent.
        m0_2.d(
            onPurchase,
            androidx.compose.foundation.layout.c_2.b(modifier, 34f),
            false,
            null,
            null,
            b_2.a(10f, 2f),
            ComposableSingletonsMainActivity.renewText,
            composer,
            817889334,
            380
        )
        // These two impl.p(true) calls pair, innermost first, with the impl.V() calls that began
        // the status row and the outer row.
        impl.p(true)
        impl.p(true)
    }

    companion object {
        @JvmStatic
        fun dismissPendingOrder(
            showPendingOrder: b0_2<Boolean>,
            purchaseDialog: b0_2<Boolean>
        ) {
            MainActivity.setShowPendingOrder(showPendingOrder, false)
            MainActivity.setPurchaseDialog(purchaseDialog, true)
        }
    }
}
