/*
 * Builds the main dashboard screen each time it is invoked with a scope, a composer and a change
 * mask. It opens a full-size column that holds a header row with the title and two account
 * buttons, and a membership card. Below these comes one of three bodies: a loading card, a
 * pending-order card, or the connection panel with the node list. After the column is closed, it
 * may add a delete-account dialog and a purchase dialog. All screen state lives in the delegates
 * passed to the constructor, which are read through `MainActivity` helpers, and button handlers
 * write back through the companion functions.
 */
package com.qualevel.vpn

import A.l0_2
import H.L0_2
import H.Q0_2
import H.m0_2
import K.X0_2
import K.b0_2
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.b_2
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import t.I_2
import t.q_2
import t.t_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: every field is a delegate, a launcher, a scope or a callback supplied
 * by the caller. Each `invoke` reads current values through `MainActivity` accessors, so what is
 * drawn always follows the delegates rather than a cached copy.
 */
internal class DashboardBody(
    internal val connectedDelegate: X0_2<Boolean>,
    internal val activeNodeIDDelegate: X0_2<Long>,
    internal val activity: MainActivity,
    internal val permission: ActivityResultLauncher<Intent>,
    internal val scope: CoroutineScope,
    internal val api: ApiClient,
    internal val logout: Function0<Unit>,
    internal val deleteDialogDelegate: b0_2<Boolean>,
    internal val membershipDelegate: b0_2<Membership?>,
    internal val showPendingOrderDelegate: b0_2<Boolean>,
    internal val purchaseDialogDelegate: b0_2<Boolean>,
    internal val accountLoadedDelegate: b0_2<Boolean>,
    internal val pendingOrderDelegate: b0_2<PaymentOrder?>,
    internal val busyDelegate: b0_2<Boolean>,
    internal val errorDelegate: b0_2<String>,
    internal val connectionWantedDelegate: X0_2<Boolean>,
    internal val selectedDelegate: b0_2<VpnNode?>,
    internal val switchingNodeIDDelegate: b0_2<Long?>,
    internal val nodesDelegate: b0_2<List<VpnNode>>,
    internal val nodeLatencies: SnapshotStateMap<Long, Long>,
    internal val pendingConnectNodesDelegate: b0_2<Long?>,
    internal val routeModeDelegate: b0_2<String>,
    internal val underlyingNetworkDelegate: X0_2<String>,
    internal val transferRateDelegate: X0_2<TunnelController.TransferRate>,
    internal val plansDelegate: b0_2<List<ServicePlan>>,
    internal val paymentChannelsDelegate: b0_2<List<PaymentChannelOption>>,
    internal val selectedPlanIDDelegate: b0_2<Long?>,
    internal val selectedChannelDelegate: b0_2<String>,
    internal val deletePasswordDelegate: b0_2<String>
) : Function3<q_2, K.l_2, Int, Unit> {

    // Emits nodes in strict nesting order. Each layout node below follows the same sequence: read
    // `P` and `m()`, materialize the modifier, call `V()`, branch on `O`, then make four writes
    // through `K.b_2.s` and `setCompositeKeyHash`. Each node is later matched by `p(true)`. Each
    // `S(key)` group is closed by `p(false)`. Moving a call across these pairs changes which group
    // it belongs to.
    override fun invoke(screenScope: q_2, composer: K.l_2, changed: Int) {
        // Nothing changed: skip this group.
        if ((changed and 0x11) == 16) {
            // When the mask test passes and `x()` is true, `N()` is called and nothing below runs;
            // in every other case the whole body is emitted again.
            val skipComposer = composer as K.p_2
            if (skipComposer.x()) {
                skipComposer.N()
                return
            }
        }
        // Plain base modifier, reused for the header button row and for both spacer calls built
        // with `t_2.a`.
        val modifier = W.m_2.a
        val fillMaxSize = androidx.compose.foundation.layout.c_2.b
        // `mediumSize` is both the column's second padding value and the membership card's corner
        // radius (14.dp), so changing it changes both.
        val mediumSize = 14f
        val columnModifier = b_2.h(fillMaxSize, 20f, mediumSize)

        // Outer column node
        val columnPolicy = t.r_2.a(t.i_2.c, W.c_2.o, composer, 0)
        val composerImpl = composer as K.p_2
        val columnHash = composerImpl.P
        val columnLocals = composerImpl.m()
        val columnMaterialized = W.a_2.c(composer, columnModifier)
        val createNode = v0.e_2.b
        // The outer column sequence; the header row, the button row and the node header row repeat
        // it with their own hash, locals and modifier.
        composerImpl.V()
        if (composerImpl.O) {
            composerImpl.l(createNode)
        } else {
            composerImpl.f0()
        }
        val setMeasurePolicy = v0.e_2.f
        K.b_2.s(composer, columnPolicy, setMeasurePolicy)
        val setLocals = v0.e_2.e
        K.b_2.s(composer, columnLocals, setLocals)
        val setHash = v0.e_2.g
        // The key hash is written only when `O` is true or when `H()` returns something other than
        // the hash read before the node began.
        if (composerImpl.O || composerImpl.H() != columnHash) {
            setCompositeKeyHash(composerImpl, columnHash, setHash)
        }
        val setModifier = v0.e_2.d
        K.b_2.s(composer, columnMaterialized, setModifier)

        // Header row
        val fillMaxWidth = androidx.compose.foundation.layout.c_2.a
        val spaceBetween = t.i_2.e
        val centerVertically = W.c_2.n
        // The header row spreads the title and the button row apart with `spaceBetween` and
        // centres them vertically; the node header row later reuses the same pair.
        val headerPolicy = I_2.a(spaceBetween, centerVertically, composer, 54)
        val headerHash = composerImpl.P
        val headerLocals = composerImpl.m()
        val headerMaterialized = W.a_2.c(composer, fillMaxWidth)
        composerImpl.V()
        if (composerImpl.O) {
            composerImpl.l(createNode)
        } else {
            composerImpl.f0()
        }
        K.b_2.s(composer, headerPolicy, setMeasurePolicy)
        K.b_2.s(composer, headerLocals, setLocals)
        if (composerImpl.O || composerImpl.H() != headerHash) {
            setCompositeKeyHash(composerImpl, headerHash, setHash)
        }
        K.b_2.s(composer, headerMaterialized, setModifier)
        // `Locale.ROOT` keeps the uppercase result the same on every device locale.
        val title = "\u66a2\u806f".uppercase(Locale.ROOT)
        val baseColor = Color.White
        Q0_2.b(title, null, baseColor, 20.sp, FontWeight.Black, 0L, 0L, 0, false, 0, 0, null, composer, 200064, 0, 131026)

        // Header buttons
        val buttonsPolicy = I_2.a(t.i_2.a, W.c_2.m, composer, 0)
        val buttonsHash = composerImpl.P
        val buttonsLocals = composerImpl.m()
        val buttonsMaterialized = W.a_2.c(composer, modifier)
        composerImpl.V()
        if (composerImpl.O) {
            composerImpl.l(createNode)
        } else {
            composerImpl.f0()
        }
        K.b_2.s(composer, buttonsPolicy, setMeasurePolicy)
        K.b_2.s(composer, buttonsLocals, setLocals)
        if (composerImpl.O || composerImpl.H() != buttonsHash) {
            setCompositeKeyHash(composerImpl, buttonsHash, setHash)
        }
        K.b_2.s(composer, buttonsMaterialized, setModifier)
        // The delete handler captures only the constructor's `deleteDialogDelegate`, so it is
        // built once, when `H()` returns `K.k_2.a`, and the value from `H()` is reused on later
        // passes.
        composerImpl.S(5004770)
        var openDeleteAction = composerImpl.H()
        val empty = K.k_2.a
        if (openDeleteAction == empty) {
            openDeleteAction = { openDeleteDialog(deleteDialogDelegate) }
            composerImpl.c0(openDeleteAction)
        }
        @Suppress("UNCHECKED_CAST")
        val openDelete = openDeleteAction as Function0<Unit>
        composerImpl.p(false)
        val singletons = ComposableSingletonsMainActivity
        m0_2.d(openDelete, null, false, null, null, null, singletons.deleteAccountText, composer, 805306374, 510)
        composerImpl.S(-1746271574)
        // Non-short-circuit `or` is used so all three checks run on every pass; with `||`, a true
        // first check would skip the later calls.
        val logoutChanged = composerImpl.i(scope) or composerImpl.i(api) or composerImpl.g(logout)
        var logoutAction = composerImpl.H()
        if (logoutChanged || logoutAction == empty) {
            logoutAction = { launchLogout(scope, logout, api) }
            composerImpl.c0(logoutAction)
        }
        @Suppress("UNCHECKED_CAST")
        val logoutClick = logoutAction as Function0<Unit>
        composerImpl.p(false)
        m0_2.d(logoutClick, null, false, null, null, null, singletons.logoutText, composer, 805306368, 510)
        // The first `p(true)` closes the button row and the second closes the header row, in
        // reverse of the order they were opened.
        composerImpl.p(true)
        composerImpl.p(true)

        // Membership card
        val membership = MainActivity.dashboardMembership(membershipDelegate)
        composerImpl.S(-1287591077)
        if (membership != null) {
            val cardModifier = b_2.j(fillMaxWidth, 0f, 6f, 0f, 0f, 13)
            val cardColor = baseColor.copy(alpha = 0.05f)
            val cardShape = RoundedCornerShape(mediumSize.dp)
            val cardContent = S.j_2.d(
                -935853489,
                PlanDetailsContent(membership, activity, showPendingOrderDelegate, purchaseDialogDelegate),
                composer
            )
            L0_2.a(cardModifier, cardShape, cardColor, 0f, null, cardContent, composer, 12583302, 120)
        }
        composerImpl.p(false)

        // Three exclusive states, checked in order: account not loaded shows a loading card and
        // spacer; loaded with no membership shows the pending-order card; otherwise the full
        // connection panel and node list are shown. Each state opens its own `S` group with a
        // distinct key.
        if (!MainActivity.dashboardAccountLoaded(accountLoadedDelegate)) {
            composerImpl.S(-1259529001)
            val cardModifier = b_2.j(fillMaxWidth, 0f, 18f, 0f, 0f, 13)
            val cardColor = baseColor.copy(alpha = 0.06f)
            L0_2.a(cardModifier, RoundedCornerShape(16.dp), cardColor, 0f, null, singletons.accountLoadingRow, composer, 12583302, 120)
            t.b_2.a(composer, t_2.a(modifier))
            composerImpl.p(false)
        } else if (MainActivity.dashboardMembership(membershipDelegate) == null) {
            composerImpl.S(-1259019144)
            val cardModifier = b_2.j(fillMaxWidth, 0f, 18f, 0f, 0f, 13)
            val cardColor = baseColor.copy(alpha = 0.06f)
            L0_2.a(
                cardModifier, RoundedCornerShape(16.dp), cardColor, 0f, null,
                S.j_2.d(
                    -1111924574,
                    PendingOrderContent(pendingOrderDelegate, showPendingOrderDelegate, purchaseDialogDelegate, busyDelegate),
                    composer
                ),
                composer, 12583302, 120
            )
            composerImpl.S(-1287507398)
            // `isBlank` treats an empty or whitespace-only error as no error, so no red card is
            // drawn for it.
            if (!MainActivity.dashboardError(errorDelegate).isBlank()) {
                val errorColor = Color(0x22FF5263)
                val errorShape = RoundedCornerShape(10.dp)
                L0_2.a(
                    b_2.j(fillMaxWidth, 0f, 12f, 0f, 0f, 13), errorShape, errorColor, 0f, null,
                    S.j_2.d(-1610770691, ErrorText(errorDelegate), composer),
                    composer, 12583302, 120
                )
            }
            composerImpl.p(false)
            t.b_2.a(composer, t_2.a(modifier))
            composerImpl.p(false)
        } else {
            composerImpl.S(-1257552906)
            // `smallGap` is both the spacer height above the panel and the error card's corner
            // radius.
            val smallGap = 10f
            t.b_2.a(composer, androidx.compose.foundation.layout.c_2.b(modifier, smallGap))
            val panelColor = baseColor.copy(alpha = 0.045f)
            val panelShape = RoundedCornerShape(18.dp)
            val panelContent = S.j_2.d(
                484055362,
                DashboardContent(
                    connectedDelegate, connectionWantedDelegate, scope, activeNodeIDDelegate, activity, permission, api,
                    busyDelegate, errorDelegate, selectedDelegate, switchingNodeIDDelegate, nodesDelegate,
                    nodeLatencies, pendingConnectNodesDelegate, routeModeDelegate, underlyingNetworkDelegate,
                    transferRateDelegate
                ),
                composer
            )
            // The panel content receives the connection, node, latency and routing delegates, so
            // connect and switch actions inside it write to the same state the node list reads.
            L0_2.a(fillMaxWidth, panelShape, panelColor, 0f, null, panelContent, composer, 12583302, 120)
            composerImpl.S(-1287396647)
            // Same blank check as the no-membership branch, but with a smaller top offset (8
            // instead of 12) and `DashboardErrorText` in place of `ErrorText`.
            if (!MainActivity.dashboardError(errorDelegate).isBlank()) {
                val errorColor = Color(0x22FF5263)
                val errorShape = RoundedCornerShape(smallGap.dp)
                L0_2.a(
                    b_2.j(fillMaxWidth, 0f, 8f, 0f, 0f, 13), errorShape, errorColor, 0f, null,
                    S.j_2.d(-1604995811, DashboardErrorText(errorDelegate), composer),
                    composer, 12583302, 120
                )
            }
            composerImpl.p(false)

            // Node list header row
            val nodesHeaderModifier = androidx.compose.foundation.layout.c_2.b(fillMaxWidth, 48f)
            val nodesHeaderPolicy = I_2.a(spaceBetween, centerVertically, composer, 54)
            val nodesHeaderHash = composerImpl.P
            val nodesHeaderLocals = composerImpl.m()
            val nodesHeaderMaterialized = W.a_2.c(composer, nodesHeaderModifier)
            composerImpl.V()
            if (composerImpl.O) {
                composerImpl.l(createNode)
            } else {
                composerImpl.f0()
            }
            K.b_2.s(composer, nodesHeaderPolicy, setMeasurePolicy)
            K.b_2.s(composer, nodesHeaderLocals, setLocals)
            if (composerImpl.O || composerImpl.H() != nodesHeaderHash) {
                setCompositeKeyHash(composerImpl, nodesHeaderHash, setHash)
            }
            K.b_2.s(composer, nodesHeaderMaterialized, setModifier)
            // The count is the size of the node list read in this pass, so it matches the number
            // of items appended to the lazy list below.
            val nodesTitle = "\u53ef\u7528\u7bc0\u9ede \u00b7 ${MainActivity.dashboardNodes(nodesDelegate).size}"
            Q0_2.b(nodesTitle, null, baseColor, 17.sp, FontWeight.SemiBold, 0L, 0L, 0, false, 0, 0, null, composer, 200064, 0, 131026)
            composerImpl.S(-1224400529)
            // The reload handler is rebuilt when any of the three checks reports a change or `H()`
            // returns `K.k_2.a`. All delegates it forwards to `reloadNodes` are constructor
            // fields.
            val reloadChanged = composerImpl.i(scope) or composerImpl.i(api) or composerImpl.g(logout)
            var reloadAction = composerImpl.H()
            if (reloadChanged || reloadAction == empty) {
                reloadAction = {
                    reloadNodes(
                        scope, busyDelegate, errorDelegate, api, accountLoadedDelegate, membershipDelegate,
                        nodesDelegate, plansDelegate, paymentChannelsDelegate, pendingOrderDelegate, selectedDelegate,
                        selectedPlanIDDelegate, selectedChannelDelegate, nodeLatencies, purchaseDialogDelegate, logout
                    )
                }
                composerImpl.c0(reloadAction)
            }
            @Suppress("UNCHECKED_CAST")
            val reloadClick = reloadAction as Function0<Unit>
            composerImpl.p(false)
            // The third argument is `!isBusy`, recomputed on each pass, while the delete and
            // logout buttons pass a constant `false` in that position.
            m0_2.d(
                reloadClick, null, !MainActivity.isBusy(busyDelegate), null, null, null,
                singletons.reloadText, composer, 805306368, 506
            )
            composerImpl.p(true)

            // Node list
            val listModifier = t_2.a(fillMaxWidth)
            val listArrangement = t.f_2(9f)
            val listPadding = b_2.c(16f)
            composerImpl.S(-1224400529)
            // Six checks again joined with `or`, so each runs every pass; a change in any one
            // causes a new list builder to be made and stored with `c0`.
            val listChanged = composerImpl.g(connectedDelegate) or composerImpl.g(activeNodeIDDelegate) or
                composerImpl.i(activity) or composerImpl.i(permission) or composerImpl.i(scope) or composerImpl.i(api)
            var listContent = composerImpl.H()
            if (listChanged || listContent == empty) {
                listContent = { listScope: v.p_2 ->
                    addNodeItems(
                        nodesDelegate, connectedDelegate, activeNodeIDDelegate, activity, permission, scope, api,
                        busyDelegate, selectedDelegate, errorDelegate, switchingNodeIDDelegate, nodeLatencies,
                        pendingConnectNodesDelegate, routeModeDelegate, listScope
                    )
                }
                composerImpl.c0(listContent)
            }
            @Suppress("UNCHECKED_CAST")
            val listBuilder = listContent as Function1<v.p_2, Unit>
            composerImpl.p(false)
            // The list gets a 16f content padding and 9f spacing between items, and its builder is
            // the stored `listBuilder`.
            q2.a_2.b(listModifier, null, listPadding, listArrangement, null, null, false, null, listBuilder, composer, 24960)
            composerImpl.p(false)
        }
        // Closes the outer column; both dialogs below are emitted after it, outside the column's
        // layout.
        composerImpl.p(true)

        // Delete account dialog
        composerImpl.S(-1317811844)
        // The delete dialog is shown only while the delete flag is true. Its dismiss handler both
        // lowers the flag and clears the typed password.
        if (MainActivity.dashboardDeleteDialog(deleteDialogDelegate)) {
            composerImpl.S(-1633490746)
            var dismissDeleteAction = composerImpl.H()
            if (dismissDeleteAction == empty) {
                dismissDeleteAction = { closeDeleteDialog(deleteDialogDelegate, deletePasswordDelegate) }
                composerImpl.c0(dismissDeleteAction)
            }
            @Suppress("UNCHECKED_CAST")
            val dismissDelete = dismissDeleteAction as Function0<Unit>
            composerImpl.p(false)
            m0_2.a(
                dismissDelete,
                S.j_2.d(
                    -1897662816,
                    DeleteAccountButton(
                        scope, api, logout, deletePasswordDelegate, busyDelegate, deleteDialogDelegate, errorDelegate
                    ),
                    composer
                ),
                null,
                S.j_2.d(-373900194, @Composable { ResetDeleteDialogContent(deleteDialogDelegate, deletePasswordDelegate)() }, composer),
                singletons.deleteAccountTitle,
                S.j_2.d(1911743739, @Composable { DeletePasswordField(deletePasswordDelegate)() }, composer),
                null, 0L, 0L, 0L, 0L, 0f, null, composer, 1772598, 16276
            )
        }
        composerImpl.p(false)

        // Purchase dialog
        if (MainActivity.dashboardPurchaseDialog(purchaseDialogDelegate)) {
            // A pending order is passed to the dialog only when one exists and the show flag is
            // set; in all other cases every dialog slot receives `null`.
            var order = MainActivity.getPendingOrder(pendingOrderDelegate)
            if (order == null || !MainActivity.dashboardShowPendingOrder(showPendingOrderDelegate)) {
                order = null
            }
            // Picks the first plan whose `id` equals the selected ID. For example, with plan ids
            // [3, 7] and selection 7, the second plan is chosen. With no selection or no match,
            // `plan` stays `null` and that `null` reaches the payment slots.
            var plan: ServicePlan? = null
            for (candidate in MainActivity.dashboardPlans(plansDelegate)) {
                val id = candidate.id
                val selectedID = MainActivity.dashboardSelectedPlanId(selectedPlanIDDelegate)
                if (selectedID != null && id == selectedID) {
                    plan = candidate
                    break
                }
            }
            composerImpl.S(5004770)
            var dismissPurchaseAction = composerImpl.H()
            if (dismissPurchaseAction == empty) {
                dismissPurchaseAction = { closePurchaseDialog(purchaseDialogDelegate) }
                composerImpl.c0(dismissPurchaseAction)
            }
            @Suppress("UNCHECKED_CAST")
            val dismissPurchase = dismissPurchaseAction as Function0<Unit>
            composerImpl.p(false)
            // `order` and `plan` are computed once above and shared by the button, sheet, title
            // and payment slots, so all four see the same pair in a given pass.
            m0_2.a(
                dismissPurchase,
                S.j_2.d(
                    1284379863,
                    @Composable { PaymentButtonContent(
                        order, activity, plan, scope, api, logout, busyDelegate, selectedChannelDelegate,
                        errorDelegate, pendingOrderDelegate, showPendingOrderDelegate, accountLoadedDelegate,
                        membershipDelegate, nodesDelegate, plansDelegate, paymentChannelsDelegate, selectedDelegate,
                        selectedPlanIDDelegate, nodeLatencies, purchaseDialogDelegate
                    )() },
                    composer
                ),
                null,
                S.j_2.d(1036411669, @Composable { PurchaseSheetContent(purchaseDialogDelegate, order)() }, composer),
                S.j_2.d(788443475, @Composable { OrderStatusTitle(order, membershipDelegate)() }, composer),
                S.j_2.d(
                    -1483024270,
                    DashboardPaymentContent(
                        order, activity, plan, paymentChannelsDelegate, showPendingOrderDelegate, plansDelegate,
                        selectedPlanIDDelegate, selectedChannelDelegate
                    ),
                    composer
                ),
                null, 0L, 0L, 0L, 0L, 0f, null, composer, 1772598, 16276
            )
        }
    }

    // Stateless helpers: each one works only on the delegates passed in, so the lambdas built in
    // `invoke` can call them without holding the outer instance.
    private companion object {
        /**
         * Appends all nodes to the lazy list as one interval. Keys come from `nodeKey`, the
         * content type from `NullKeySelector`, and each row from `NodeListItemContent`.
         * `listScope` must be a `v.g_2`, or the cast throws `ClassCastException`.
         */
        private fun addNodeItems(
            nodesDelegate: b0_2<List<VpnNode>>,
            connectedDelegate: X0_2<Boolean>,
            activeNodeIDDelegate: X0_2<Long>,
            activity: MainActivity,
            permission: ActivityResultLauncher<Intent>,
            scope: CoroutineScope,
            api: ApiClient,
            busyDelegate: b0_2<Boolean>,
            selectedDelegate: b0_2<VpnNode?>,
            errorDelegate: b0_2<String>,
            switchingNodeIDDelegate: b0_2<Long?>,
            nodeLatencies: SnapshotStateMap<Long, Long>,
            pendingConnectNodesDelegate: b0_2<Long?>,
            routeModeDelegate: b0_2<String>,
            listScope: v.p_2
        ) {
            // The list is read once so the key selector, type selector, item content and interval
            // size all index the same list.
            val nodes = MainActivity.dashboardNodes(nodesDelegate)
            val keyOf: (VpnNode) -> Any = { node -> nodeKey(node) }
            val contentType = NullKeySelector
            val size = nodes.size
            val keyFactory = KeySelector(
                keyOf,
                nodes
            )
            val typeFactory = ContentTypeSelector(
                contentType,
                nodes
            )
            val itemContent = @Composable { itemScope: LazyItemScope, index: Int -> NodeListItemContent(
                nodes, connectedDelegate, activeNodeIDDelegate, activity, permission, scope, api, busyDelegate,
                selectedDelegate, errorDelegate, switchingNodeIDDelegate, nodesDelegate, nodeLatencies,
                pendingConnectNodesDelegate, routeModeDelegate
            ).invoke(itemScope, index) }
            val itemLambda = S.d_2(-632812321, itemContent, true)
            val listScopeImpl = listScope as v.g_2
            val interval = l0_2(keyFactory, typeFactory, itemLambda)
            val intervals = listScopeImpl.a
            // A negative size is an error, thrown before anything is added.
            if (size < 0) {
                throw IllegalArgumentException("size should be >=0")
            }
            // An empty list adds nothing. Otherwise the entry starts at the current count
            // `intervals.b`, and the count grows by the list size: with 5 items already present
            // and 3 nodes, the entry starts at 5 and the count becomes 8.
            if (size != 0) {
                val entry = w.i_2(intervals.b, size, interval)
                intervals.b += size
                (intervals.c as M.e_2).b(entry)
            }
        }

        /**
         * Uses the node id as the key, so two nodes that share an id get the same key.
         */
        private fun nodeKey(node: VpnNode): Any = node.id

        /**
         * Only raises the flag; the password field is cleared when the dialog closes, not when it
         * opens.
         */
        private fun openDeleteDialog(deleteDialogDelegate: b0_2<Boolean>) {
            MainActivity.dashboardSetDeleteDialog(deleteDialogDelegate, true)
        }

        /**
         * Passes logout and api to the work launched in this scope. The click handler
         * returns without waiting for it.
         */
        private fun launchLogout(scope: CoroutineScope, logout: Function0<Unit>, api: ApiClient) {
            scope.launch { dashboardLogout(logout, api) }
        }

        /**
         * Forwards every argument unchanged to `loadNodes`, in the same order, and adds no logic
         * of its own.
         */
        private fun reloadNodes(
            scope: CoroutineScope,
            busyDelegate: b0_2<Boolean>,
            errorDelegate: b0_2<String>,
            api: ApiClient,
            accountLoadedDelegate: b0_2<Boolean>,
            membershipDelegate: b0_2<Membership?>,
            nodesDelegate: b0_2<List<VpnNode>>,
            plansDelegate: b0_2<List<ServicePlan>>,
            paymentChannelsDelegate: b0_2<List<PaymentChannelOption>>,
            pendingOrderDelegate: b0_2<PaymentOrder?>,
            selectedDelegate: b0_2<VpnNode?>,
            selectedPlanIDDelegate: b0_2<Long?>,
            selectedChannelDelegate: b0_2<String>,
            nodeLatencies: SnapshotStateMap<Long, Long>,
            purchaseDialogDelegate: b0_2<Boolean>,
            logout: Function0<Unit>
        ) {
            loadNodes(
                scope, busyDelegate, errorDelegate, api, accountLoadedDelegate, membershipDelegate, nodesDelegate,
                plansDelegate, paymentChannelsDelegate, pendingOrderDelegate, selectedDelegate, selectedPlanIDDelegate,
                selectedChannelDelegate, nodeLatencies, purchaseDialogDelegate, logout
            )
        }

        /**
         * Lowers the flag, then clears the typed password, so reopening the dialog starts with an
         * empty field.
         */
        private fun closeDeleteDialog(deleteDialogDelegate: b0_2<Boolean>, deletePasswordDelegate: b0_2<String>) {
            MainActivity.dashboardSetDeleteDialog(deleteDialogDelegate, false)
            MainActivity.dashboardSetDeletePassword(deletePasswordDelegate, "")
        }

        /**
         * Only lowers the flag. The pending order, selected plan and selected channel are left as
         * they are, so reopening shows the same choices.
         */
        private fun closePurchaseDialog(purchaseDialogDelegate: b0_2<Boolean>) {
            MainActivity.setPurchaseDialog(purchaseDialogDelegate, false)
        }
    }
}
