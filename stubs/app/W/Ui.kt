// Library members under the release build's short names (Compose UI), handing on to the real library.
package W

import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize

/** Modifier.Companion: a = the empty Modifier. */
object m_2 {
    val a: Modifier get() = Modifier
}

/**
 * ComposedModifierKt: c(composer, modifier) = materializeModifier, which is internal to UI; its public sibling
 * Composer.materialize also carries the composition locals.
 */
object a_2 {
    fun c(composer: Composer, modifier: Modifier): Modifier = composer.materialize(modifier)
}

/** Alignment.Companion. */
object c_2 {
    val h: Alignment get() = Alignment.Center
    val m: Alignment.Vertical get() = Alignment.Top
    val n: Alignment.Vertical get() = Alignment.CenterVertically
    val o: Alignment.Horizontal get() = Alignment.Start
    val q: Alignment.Horizontal get() = Alignment.End
}
