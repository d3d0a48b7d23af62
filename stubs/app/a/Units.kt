// Library members under the release build's short names (Compose UI units), handing on to the real library.
package a

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** TextUnitKt: z(n) = n.sp. */
object a_2 {
    fun z(value: Int): TextUnit = value.sp
}
