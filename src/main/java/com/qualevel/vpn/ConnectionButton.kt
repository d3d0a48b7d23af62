/*
 * Builds the connect control as a box whose modifier comes from c_2.g with 98f, and whose content
 * follows three states read through MainActivity helpers on every call. While busy it holds an
 * h0_2 call; otherwise it holds a bold 17sp Q0_2 label. The class is a two-argument function
 * object, so the generic invoke only casts its arguments and forwards them to the typed invoke,
 * which does all the work.
 */
package com.qualevel.vpn

import H.Q0_2
import H.h0_2

import K.X0_2
import K.b0_2
import K.b_2

import W.a_2
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp


internal class ConnectionButton(
    private val busy: b0_2<Boolean>,
    private val connected: X0_2<Boolean>,
    private val connectionWanted: X0_2<Boolean>,
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // p1 must be a K.l_2 and p2 a Number, or the casts throw ClassCastException; the result is
        // always Unit.
        invoke(p1 as K.l_2, (p2 as Number).toInt())
        return Unit
    }

    fun invoke(composer: K.l_2, changed: Int) {
        // The early return needs the low two bits of changed to equal 2 and skipped.x() to be
        // true; for example changed 6 gives 6 and 3 = 2 and is checked, while 7 gives 3 and always
        // builds.
        if ((changed and 3) == 2) {
            val skipped = composer as K.p_2
            if (skipped.x()) {
                skipped.N()
                return
            }
        }
        val modifier = W.m_2.a
        val buttonSize = androidx.compose.foundation.layout.c_2.g(modifier, 98f)
        val boxAlignment = W.c_2.h
        val boxPolicy = t.n_2.d(boxAlignment, false)
        val impl = composer as K.p_2
        // Start the layout node, then set its measure policy, locals, key hash and modifier.
        val boxKey = impl.P
        val boxLocals = impl.m()
        val boxModifier = a_2.c(composer, buttonSize)
        val nodeFactory = v0.e_2.b
        impl.V()
        if (impl.O) {
            impl.l(nodeFactory)
        } else {
            impl.f0()
        }
        b_2.s(composer, boxPolicy, v0.e_2.f)
        b_2.s(composer, boxLocals, v0.e_2.e)
        val setKey = v0.e_2.g
        if (impl.O || impl.H() != boxKey) {
            setCompositeKeyHash(impl, boxKey, setKey)
        }
        b_2.s(composer, boxModifier, v0.e_2.d)
        // Each branch is bracketed by impl.S with its own key and impl.p(false), and the closing
        // impl.p(true) below runs after either one.
        if (MainActivity.isBusy(busy)) {
            impl.S(-1516423209)
            h0_2.a(
                androidx.compose.foundation.layout.c_2.g(modifier, 24f),
                if (MainActivity.isConnected(connected)) {
                    MainActivity.Navy
                } else {
                    MainActivity.Mint
                },
                2f,
                0L,
                0,
                composer,
                390,
                24
            )
            impl.p(false)
        } else {
            impl.S(-1516419282)
            // Label precedence: connected wins over connectionWanted, so both true gives "斷開";
            // "停止" needs connected false and wanted true; both false gives "連線".
            Q0_2.b(
                if (MainActivity.isConnected(connected)) {
                    "斷開"
                } else {
                    if (MainActivity.isConnectionWanted(connectionWanted)) {
                        "停止"
                    } else {
                        "連線"
                    }
                },
                null,
                if (MainActivity.isConnected(connected)) {
                    MainActivity.Navy
                } else {
                    Color.White
                },
                17.sp,
                FontWeight.Bold,
                0L,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                199680,
                0,
                131026
            )
            impl.p(false)
        }
        impl.p(true)
    }
}
