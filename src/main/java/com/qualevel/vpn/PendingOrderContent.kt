/*
 * Builds a padded column with a fixed title and hint, then one or two actions chosen by the status
 * of the order read from pendingOrder. A "pending" order gets a continue action and an other-plans
 * action; any other status, or no order at all, gets a single view-plans action. Each action is a
 * lambda that calls a companion helper to set showPendingOrder and purchaseDialog. The busy state
 * decides the third argument passed to each m0_2.b call.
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


/**
 * Of the four states, pendingOrder and busy are only read, while showPendingOrder and
 * purchaseDialog are only written, through the action lambdas.
 */
internal class PendingOrderContent(
    private val pendingOrder: b0_2<com.qualevel.vpn.PaymentOrder?>,
    private val showPendingOrder: b0_2<Boolean>,
    private val purchaseDialog: b0_2<Boolean>,
    private val busy: b0_2<Boolean>,
) : (Any?, Any?) -> Any? {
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
        val cardPadding = b_2.g(modifier, 22f)
        val columnPolicy = t.r_2.a(t.i_2.c, W.c_2.o, composer, 0)
        val impl = composer as K.p_2
        // Start the layout node, then set its measure policy, locals, key hash and modifier.
        val columnKey = impl.P
        val columnLocals = impl.m()
        val columnModifier = a_2.c(composer, cardPadding)
        val nodeFactory = v0.e_2.b
        impl.V()
        if (impl.O) {
            impl.l(nodeFactory)
        } else {
            impl.f0()
        }
        K.b_2.s(composer, columnPolicy, v0.e_2.f)
        K.b_2.s(composer, columnLocals, v0.e_2.e)
        val setKey = v0.e_2.g
        if (impl.O || impl.H() != columnKey) {
            setCompositeKeyHash(impl, columnKey, setKey)
        }
        K.b_2.s(composer, columnModifier, v0.e_2.d)
        Q0_2.b(
            "尚未開通服務",
            null,
            Color.White,
            21.sp,
            FontWeight.Bold,
            0L,
            0L,
            0,
            false,
            0,
            0,
            null,
            composer,
            200070,
            0,
            131026
        )
        val muted = MainActivity.Muted
        Q0_2.b(
            "需要使用線路時，可在這裡查看合適的服務計劃。",
            b_2.j(
                modifier,
                0.0f,
                8f,
                0.0f,
                18f,
                5
            ),
            muted,
            0L,
            null,
            0L,
            0L,
            0,
            false,
            0,
            0,
            null,
            composer,
            438,
            0,
            131064
        )
        val order = MainActivity.getPendingOrder(pendingOrder)
        // A null order, or any status other than exactly "pending" (such as "paid" or "Pending"),
        // leads to the else branch.
        val isPending = order?.status == "pending"
        val empty = K.k_2.a
        if (isPending) {
            impl.S(-714679449)
            impl.S(-1633490746)
            // impl.H() is read under the fixed key -1633490746 that all three action blocks share;
            // a non-sentinel result is used after the cast below, which throws if it is not a
            // function.
            var resumeAction = impl.H()
            if (resumeAction === empty) {
                // The three actions differ only in the companion helper they call.
                // All of them capture the same showPendingOrder and purchaseDialog.
                resumeAction = { openPendingOrder(showPendingOrder, purchaseDialog) }
                impl.c0(resumeAction)
            }
            // At run time the cast checks only that the value is a Function0, since the function's
            // type parameters are erased.
            val onResume = resumeAction as () -> Any?
            impl.p(false)
            val fillWidth = androidx.compose.foundation.layout.c_2.a
            // enabled is the negation of busy, computed once for this call; the view-plans branch
            // recomputes it the same way.
            val enabled = !MainActivity.isBusy(busy)
            val singletons = ComposableSingletonsMainActivity
            m0_2.b(
                onResume,
                fillWidth,
                enabled,
                null,
                null,
                null,
                null,
                null,
                singletons.continuePaymentText,
                composer,
                805306422,
                504
            )
            impl.S(-1633490746)
            var newPlanAction = impl.H()
            if (newPlanAction === empty) {
                newPlanAction = { dismissPendingOrderForPurchase(showPendingOrder, purchaseDialog) }
                impl.c0(newPlanAction)
            }
            val onNewPlan = newPlanAction as () -> Any?
            impl.p(false)
            // m0_2.d receives a literal false as its third argument, unlike the busy-derived value
            // given to m0_2.b.
            m0_2.d(
                onNewPlan,
                fillWidth,
                false,
                null,
                null,
                null,
                singletons.pendingOrderOtherPlansText,
                composer,
                805306422,
                508
            )
            // This impl.p(false) pairs with impl.S(-714679449) at the top of the branch, just as
            // the else branch pairs with its own key.
            impl.p(false)
        } else {
            impl.S(-714377354)
            impl.S(-1633490746)
            var purchaseAction = impl.H()
            if (purchaseAction === empty) {
                purchaseAction = { dismissPendingOrderOnRetry(showPendingOrder, purchaseDialog) }
                impl.c0(purchaseAction)
            }
            val onPurchase = purchaseAction as () -> Any?
            impl.p(false)
            m0_2.b(
                onPurchase,
                androidx.compose.foundation.layout.c_2.a,
                !MainActivity.isBusy(busy),
                null,
                null,
                null,
                null,
                null,
                ComposableSingletonsMainActivity.viewPlansText,
                composer,
                805306422,
                504
            )
            impl.p(false)
        }
        // After either branch, impl.p(true) pairs with the impl.V() that began the column.
        impl.p(true)
    }

    /**
     * All three helpers set purchaseDialog to true, and only openPendingOrder sets
     * showPendingOrder to true. The two dismiss helpers have identical bodies, so either name
     * leaves the same state.
     */
    companion object {
        @JvmStatic
        fun dismissPendingOrderForPurchase(
            showPendingOrder: b0_2<Boolean>,
            purchaseDialog: b0_2<Boolean>
        ) {
            MainActivity.setShowPendingOrder(showPendingOrder, false)
            MainActivity.setPurchaseDialog(purchaseDialog, true)
        }

        @JvmStatic
        fun openPendingOrder(
            showPendingOrder: b0_2<Boolean>,
            purchaseDialog: b0_2<Boolean>
        ) {
            MainActivity.setShowPendingOrder(showPendingOrder, true)
            MainActivity.setPurchaseDialog(purchaseDialog, true)
        }

        @JvmStatic
        fun dismissPendingOrderOnRetry(
            showPendingOrder: b0_2<Boolean>,
            purchaseDialog: b0_2<Boolean>
        ) {
            MainActivity.setShowPendingOrder(showPendingOrder, false)
            MainActivity.setPurchaseDialog(purchaseDialog, true)
        }
    }
}
