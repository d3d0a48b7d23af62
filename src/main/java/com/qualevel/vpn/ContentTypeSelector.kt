/*
 * Turns a per-node content-type function into a lookup by list index.
 */
package com.qualevel.vpn

class ContentTypeSelector(
    private val contentType: Function1<VpnNode, Any?>,
    private val items: List<VpnNode>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
