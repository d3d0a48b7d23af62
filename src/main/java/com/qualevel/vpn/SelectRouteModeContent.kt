/*
 * Draws one segmented button per route-mode key inside the F0_2 scope it receives. A button shows
 * as selected when its key equals the stored route mode. Clicking a button writes that key to the
 * shared state and then saves it through TunnelController. Every button is disabled while
 * connected, so this selector changes the mode only while disconnected.
 */
package com.qualevel.vpn

import H.B0_2
import H.E0_2
import H.F0_2
import K.X0_2
import K.b0_2
import K.l_2
import K.p_2
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

internal class SelectRouteModeContent(
    private val routeMode: b0_2<String>,
    private val connected: X0_2<Boolean>,
) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        invoke(p1 as F0_2, p2 as l_2, (p3 as Number).toInt())
        return Unit
    }

    fun invoke(scope: F0_2, composer: l_2, flags: Int) {
        var current = flags
        // If flags carry neither bit of mask 6, it adds 4 when g(scope) is true and 2 otherwise.
        // The result feeds the skip check below and the current and 0xe value passed to each
        // button.
        if (current and 6 == 0) {
            current = current or if ((composer as p_2).g(scope)) 4 else 2
        }
        // The body is skipped, via x() and N(), only when the bits under mask 0x13 equal 18.
        if (current and 0x13 == 18) {
            val composerImpl = composer as p_2
            if (composerImpl.x()) {
                composerImpl.N()
                return
            }
        }
        // The shape checks below assume exactly three entries. A fourth would be drawn with
        // RectangleShape, and no segment would get rounded end corners.
        val options = listOf(
            Pair("global", "全域"),
            Pair("bypass_china", "GFW"),
            Pair("china_direct", "內地直連"),
        )
        options.forEachIndexed { index, option ->
            val selected = MainActivity.dashboardRouteMode(routeMode) == option.first
            val enabled = !MainActivity.dashboardConnected(connected)
            val baseShape = E0_2.a(composer, 5)
            // Only the outer corners of the first and last segment stay rounded.
            val shape: Shape = if (index == 0) {
                baseShape.copy(topEnd = CornerSize(0.dp), bottomEnd = CornerSize(0.dp))
            } else if (index == 2) {
                baseShape.copy(topStart = CornerSize(0.dp), bottomStart = CornerSize(0.dp))
            } else {
                RectangleShape
            }
            val composerImpl = composer as p_2
            composerImpl.S(-1633490746)
            // The click handler is rebuilt only when g(option) is true or H() returns K.k_2.a. It
            // captures option and routeMode.
            val optionChanged = composerImpl.g(option)
            var onClick = composerImpl.H()
            if (optionChanged || onClick === K.k_2.a) {
                onClick = object : () -> Any? {
                    override fun invoke(): Any? = selectRouteMode(option, routeMode)
                }
                composerImpl.c0(onClick)
            }
            val onClickAction = onClick as () -> Any?
            composerImpl.p(false)
            B0_2.a(
                scope,
                selected,
                onClickAction,
                shape,
                null,
                enabled,
                null,
                null,
                null,
                S.j_2.d(-879316986, ServiceItemText(option), composerImpl),
                composerImpl,
                current and 0xe,
            )
        }
    }

    companion object {
        /**
         * In-memory state is updated before the mode is saved through TunnelController.
         */
        private fun selectRouteMode(option: Pair<String, String>, routeMode: b0_2<String>) {
            MainActivity.dashboardSetRouteMode(routeMode, option.first)
            // This saves the key, such as china_direct, and not the label shown on the button.
            TunnelController.saveRouteMode(option.first)
        }
    }
}
