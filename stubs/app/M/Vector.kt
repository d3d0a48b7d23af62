// Library members under the release build's short names (Compose runtime's MutableVector, as the lazy list's
// interval vector), handing on to the real library.
package M

import K.slot
import androidx.compose.foundation.lazy.LazyListScope

/** The interval vector of a lazy list: b(interval) = add, which here is LazyListScope.items(...) for the interval. */
class e_2(private val scope: LazyListScope) {
    @Suppress("UNCHECKED_CAST")
    fun b(element: w.i_2): Boolean {
        val interval = element.value
        scope.items(
            element.size,
            interval.key as ((Int) -> Any)?,
            interval.type,
            interval.item.slot(),
        )
        return true
    }
}
