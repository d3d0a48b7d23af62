// Library members under the release build's short names (Compose UI text), handing on to the real library.
package K0

import androidx.compose.ui.text.font.FontWeight

/** FontWeight.Companion. */
object k_2 {
    val h: FontWeight get() = FontWeight.SemiBold
    val i: FontWeight get() = FontWeight.Bold
    val j: FontWeight get() = FontWeight.Black
}
