// Library members under the release build's short names (Compose runtime), handing on to the real library.
// K.p_2 is ComposerImpl, which is internal to the runtime; every member the app calls on it is a member of the
// public Composer interface, so both names stand for Composer. The members themselves (x(), S(), p(), ...) are in
// stubs/app/com/qualevel/vpn/ShortMembers.kt.
package K

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater

typealias l_2 = Composer
typealias p_2 = Composer
typealias b0_2<T> = MutableState<T>
typealias X0_2<T> = State<T>
typealias a0_2 = MutableIntState

/** Composer.Companion: a = Composer.Empty, the value an unused slot holds. */
object k_2 {
    val a: Any get() = Composer.Empty
}

/** Updater: s(composer, value, block) = Updater(composer).set(value, block). */
object b_2 {
    fun <T, V> s(composer: Composer, value: V, block: T.(V) -> Unit) = Updater<T>(composer).set(value, block)
}

/**
 * Runs a composable with the composer the caller hands in: the compiled form of a composable lambda takes the
 * composer and a change mask. The real call inside computes its own change mask.
 */
@Suppress("UNCHECKED_CAST")
internal fun <R> Composer.compose(block: @Composable () -> R): R = (block as (Composer, Int) -> R)(this, 0)

/**
 * A composable handed in as an object (a composable lambda, or a class with its compiled invoke), as the function
 * type the library takes. The cast is left unchecked: a ComposableLambda implements the compiled function
 * interfaces of every arity, which Kotlin's checked cast to a function type of more than two parameters refuses.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.slot(): T = this as T

/** True when bit [index] of a `$default` mask is set, that is, when the library default stands at that parameter. */
internal fun Int.defaulted(index: Int): Boolean = this and (1 shl index) != 0
