package com.qualevel.vpn

/** Breaks ties of [thenBy] by the pair's second value; a missing value sorts last. */
class ThenByComparator<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result = thenBy.compare(a, b)
        // The pair's second value is consulted only when thenBy reports a tie.
        return if (result != 0) result else {
            // A null becomes Long.MAX_VALUE, so missing values sort after every real one.
            val aKey = (a as Pair<VpnNode, Long?>).second ?: Long.MAX_VALUE
            val bKey = (b as Pair<VpnNode, Long?>).second ?: Long.MAX_VALUE
            compareValues(aKey, bKey)
        }
    }
}
