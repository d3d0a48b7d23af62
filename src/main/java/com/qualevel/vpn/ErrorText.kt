/*
 * Shows the message read from error on every call as Q0_2 text with a fixed colour, a 13sp size
 * and a modifier built from b_2.g with 12f. The generic invoke casts its arguments and forwards
 * them here.
 */
package com.qualevel.vpn

import H.Q0_2

import K.b0_2


import androidx.compose.foundation.layout.b_2
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp


internal class ErrorText(
    private val error: b0_2<String>,
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        invoke(p1 as K.l_2, (p2 as Number).toInt())
        return Unit
    }

    fun invoke(composer: K.l_2, changed: Int) {
        // Building is skipped only when changed has low bits equal to 2 and composer reports x()
        // true.
        if ((changed and 3) == 2) {
            val skipped = composer as K.p_2
            if (skipped.x()) {
                skipped.N()
                return
            }
        }
        val message = MainActivity.getError(error)
        val color = Color(0xFFFF8994)
        val fontSize = 13.sp
        Q0_2.b(
            message,
            b_2.g(W.m_2.a, 12f),
            color,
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
            131056
        )
    }
}
