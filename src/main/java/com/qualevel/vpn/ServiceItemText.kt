/*
 * Shows only the second string of item, for instance "b" from the pair ("a", "b"), as 10sp Q0_2
 * text with no modifier and a 0L colour argument; the first string is never read. The generic
 * invoke casts its arguments and forwards them to the typed invoke.
 */
package com.qualevel.vpn

import H.Q0_2
import androidx.compose.ui.unit.sp


internal class ServiceItemText(
    private val item: Pair<String, String>,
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
        Q0_2.b(
            item.second,
            null,
            0L,
            10.sp,
            null,
            0L,
            0L,
            0,
            false,
            0,
            0,
            null,
            composer,
            3072,
            0,
            131062
        )
    }
}
