/*
 * Renders the current value of the shared error state as 12sp text in a fixed color, with 10f
 * passed through b_2.g as its modifier. The message is read again on each call, and no state is
 * kept. It uses the same flags skip check as DashboardContent.
 */
package com.qualevel.vpn

import H.Q0_2
import K.b0_2
import K.l_2
import K.p_2
import androidx.compose.foundation.layout.b_2
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal class DashboardErrorText(
    private val error: b0_2<String>,
) : (Any?, Any?) -> Any? {
    /**
     * The casts throw if p1 is not an l_2 or p2 is not a Number.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        invoke(p1 as l_2, (p2 as Number).toInt())
        return Unit
    }

    fun invoke(composer: l_2, flags: Int) {
        if (flags and 3 == 2) {
            val composerImpl = composer as p_2
            if (composerImpl.x()) {
                composerImpl.N()
                return
            }
        }
        val message = MainActivity.dashboardError(error)
        val errorColor = Color(0xFFFF8994)
        val fontSize = 12.sp
        Q0_2.b(
            message,
            b_2.g(W.m_2.a, 10f),
            errorColor,
            fontSize,
            null,
            0L,
            0L,
            0,
            false,
            0,
            0,
            null,
            composer,
            3504,
            0,
            131056,
        )
    }
}
