package com.qualevel.vpn

/** Orders pairs whose node has the preferred id before all others. */
class PreferredNodeComparator<T>(private val preferredId: Long) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Both elements must be Pairs whose first is a VpnNode, or the cast throws.
        val aPreferred = if ((a as Pair<VpnNode, *>).first.id == preferredId) 0 else 1
        val bPreferred = if ((b as Pair<VpnNode, *>).first.id == preferredId) 0 else 1
        // Non-preferred nodes tie at 1, leaving their order to any following comparator.
        return compareValues(aPreferred, bPreferred)
    }
}
