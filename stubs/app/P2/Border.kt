// Library members under the release build's short names (Compose foundation's border), handing on to the real
// library.
package P2

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** BorderStrokeKt: a(width, color) = BorderStroke(width.dp, color). */
object l_2 {
    fun a(width: Float, color: Color): BorderStroke = BorderStroke(width.dp, color)
}
