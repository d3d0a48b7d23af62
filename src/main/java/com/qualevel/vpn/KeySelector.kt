/*
 * Maps a list index to the key function's result for that node.
 */
package com.qualevel.vpn

class KeySelector(
    private val key: Function1<VpnNode, Any>,
    private val items: List<VpnNode>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
