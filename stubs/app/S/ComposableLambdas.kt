// Library members under the release build's short names (Compose runtime's composable lambdas), handing on to the
// real library.
package S

import K.compose
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.internal.rememberComposableLambda

/** ComposableLambdaKt: d(key, block, composer) = rememberComposableLambda(key, tracked = true, block). */
object j_2 {
    fun d(key: Int, block: Any, composer: Composer): ComposableLambda =
        composer.compose { rememberComposableLambda(key, true, block) }
}

/**
 * ComposableLambdaImpl(key, tracked, block), which is internal to the runtime, by its public factory
 * composableLambdaInstance. The release build passes block before tracked. A composable lambda written in Kotlin
 * source outside a composable is already such an instance (the compiler builds it), and is handed on as it is:
 * an instance wrapping another one fails the runtime's cast of its block when the lambda has a receiver or
 * parameters.
 */
fun d_2(key: Int, block: Any, tracked: Boolean): ComposableLambda =
    block as? ComposableLambda ?: composableLambdaInstance(key, tracked, block)
