// Library members under the release build's short names (Compose foundation's shapes), handing on to the real
// library. The member b of d_2 (CornerBasedShape.copy with a `$default` mask) is in
// stubs/app/com/qualevel/vpn/ShortMembers.kt.
package z

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

typealias d_2 = CornerBasedShape

/** RoundedCornerShapeKt: a = CircleShape, a(size) = RoundedCornerShape(size.dp), a(percent) = RoundedCornerShape(percent). */
object e_2 {
    val a: RoundedCornerShape get() = CircleShape

    fun a(size: Float): RoundedCornerShape = RoundedCornerShape(size.dp)

    fun a(percent: Int): RoundedCornerShape = RoundedCornerShape(percent)
}

/** DpCornerSize(size), a private class, as built by CornerSize(size.dp). */
fun b_2(size: Float): CornerSize = CornerSize(size.dp)
