// Library members under the release build's short names (Compose foundation's lazy list), handing on to the real
// library. v.g_2 is LazyListIntervalContent and its interval list is MutableIntervalList, both internal to
// foundation; they stand for the public LazyListScope, whose items(...) adds the same interval. The member a
// (the interval list) is in stubs/app/com/qualevel/vpn/ShortMembers.kt.
package v

import androidx.compose.foundation.lazy.LazyListScope

typealias p_2 = LazyListScope
typealias g_2 = LazyListScope

/**
 * MutableIntervalList of a LazyListScope: b = size (the running count of items), c = the vector the intervals
 * are added to.
 */
class IntervalList(scope: LazyListScope) {
    var b: Int = 0
    val c: M.e_2 = M.e_2(scope)
}
