/*
 * A function that ignores its argument and always returns null.
 */
package com.qualevel.vpn

object NullKeySelector : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
