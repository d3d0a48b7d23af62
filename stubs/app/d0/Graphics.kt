// Library members under the release build's short names (Compose UI graphics), handing on to the real library.
package d0

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape

typealias H_2 = Shape

/** ColorKt and RectangleShapeKt: a = RectangleShape, c(argb) = Color(Int), d(argb) = Color(Long). */
object D_2 {
    val a: Shape get() = RectangleShape
    fun c(color: Int): Color = Color(color)
    fun d(color: Long): Color = Color(color)
}

/** Color.Companion and Color: c = Color.White, b(alpha, color) = color.copy(alpha = alpha). */
object q_2 {
    val c: Color get() = Color.White
    fun b(alpha: Float, color: Color): Color = color.copy(alpha = alpha)
}
