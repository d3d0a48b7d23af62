// Library members under the release build's short names (Compose foundation layout), handing on to the real library.
// The measure policies of Column, Row and Box and the ColumnScope instance are internal to foundation-layout
// (published for its inline layouts); the app's files lay the nodes out themselves and need these values, which no
// public member gives, so this file names them with the visibility check suppressed.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package t

import K.compose
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.dp

typealias q_2 = ColumnScope

/** ColumnKt: a(arrangement, alignment, composer, changed) = columnMeasurePolicy(arrangement, alignment). */
object r_2 {
    fun a(verticalArrangement: Arrangement.Vertical, horizontalAlignment: Alignment.Horizontal, composer: Composer, changed: Int): MeasurePolicy =
        composer.compose { columnMeasurePolicy(verticalArrangement, horizontalAlignment) }
}

/** RowKt: a(arrangement, alignment, composer, changed) = rowMeasurePolicy(arrangement, alignment). */
object I_2 {
    fun a(horizontalArrangement: Arrangement.Horizontal, verticalAlignment: Alignment.Vertical, composer: Composer, changed: Int): MeasurePolicy =
        composer.compose { rowMeasurePolicy(horizontalArrangement, verticalAlignment) }
}

/** BoxKt: d(alignment, propagateMinConstraints) = maybeCachedBoxMeasurePolicy(alignment, propagateMinConstraints). */
object n_2 {
    fun d(alignment: Alignment, propagateMinConstraints: Boolean): MeasurePolicy =
        maybeCachedBoxMeasurePolicy(alignment, propagateMinConstraints)
}

/** Arrangement. */
object i_2 {
    val a: Arrangement.Horizontal get() = Arrangement.Start
    val c: Arrangement.Vertical get() = Arrangement.Top
    val e: Arrangement.HorizontalOrVertical get() = Arrangement.SpaceBetween
}

/** Arrangement.SpacedAligned(space), whose constructor is private, as built by Arrangement.spacedBy(space). */
fun f_2(space: Float): Arrangement.HorizontalOrVertical = Arrangement.spacedBy(space.dp)

/** SpacerKt: a(composer, modifier) = Spacer(modifier). */
object b_2 {
    fun a(composer: Composer, modifier: Modifier) = composer.compose { Spacer(modifier) }
}

/** ColumnScopeInstance: a(modifier) = modifier.weight(1f, fill = true). */
object t_2 {
    fun a(modifier: Modifier): Modifier = with(ColumnScopeInstance) { modifier.weight(1f, true) }
}
