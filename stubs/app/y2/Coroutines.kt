// Library members under the release build's short names (kotlinx.coroutines), handing on to the real library.
package y2

import K.defaulted
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

typealias z_2 = CoroutineScope

/** BuildersKt: u(scope, context, start, block, mask) = scope.launch(context, start, block); mask is the `$default` mask. */
object B_2 {
    fun u(scope: CoroutineScope, context: CoroutineContext?, start: CoroutineStart?, block: suspend CoroutineScope.() -> Unit, mask: Int): Job =
        scope.launch(
            if (mask.defaulted(0)) EmptyCoroutineContext else context!!,
            if (mask.defaulted(1)) CoroutineStart.DEFAULT else start!!,
            block,
        )
}
