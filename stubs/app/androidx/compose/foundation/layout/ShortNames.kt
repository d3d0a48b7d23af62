// Library members under the release build's short names (Compose foundation layout's padding and size modifiers),
// handing on to the real library. LayoutWeightElement, which the app's files name as such, is internal to
// foundation-layout; the function of that name below builds the same element through RowScopeInstance.weight
// (also internal, so the visibility check is suppressed here).
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:JvmName("ShortNamesKt")

package androidx.compose.foundation.layout

import K.defaulted
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** PaddingKt; the last Int of j and i is the `$default` mask of the sides. */
object b_2 {
    fun h(modifier: Modifier, horizontal: Float, vertical: Float): Modifier = modifier.padding(horizontal.dp, vertical.dp)

    fun g(modifier: Modifier, all: Float): Modifier = modifier.padding(all.dp)

    fun j(modifier: Modifier, start: Float, top: Float, end: Float, bottom: Float, mask: Int): Modifier =
        modifier.padding(
            if (mask.defaulted(0)) 0.dp else start.dp,
            if (mask.defaulted(1)) 0.dp else top.dp,
            if (mask.defaulted(2)) 0.dp else end.dp,
            if (mask.defaulted(3)) 0.dp else bottom.dp,
        )

    fun i(modifier: Modifier, horizontal: Float, vertical: Float, mask: Int): Modifier =
        modifier.padding(if (mask.defaulted(0)) 0.dp else horizontal.dp, if (mask.defaulted(1)) 0.dp else vertical.dp)

    fun a(horizontal: Float, vertical: Float): PaddingValues = PaddingValues(horizontal.dp, vertical.dp)

    fun c(all: Float): PaddingValues = PaddingValues(all.dp)
}

/** SizeKt: a = Modifier.fillMaxWidth(), b = Modifier.fillMaxSize(); b(m, h) = height, g = size, j = width, d = heightIn. */
object c_2 {
    val a: Modifier get() = Modifier.fillMaxWidth()
    val b: Modifier get() = Modifier.fillMaxSize()

    fun b(modifier: Modifier, height: Float): Modifier = modifier.height(height.dp)

    fun g(modifier: Modifier, size: Float): Modifier = modifier.size(size.dp)

    fun j(width: Float): Modifier = Modifier.width(width.dp)

    fun d(modifier: Modifier, min: Float, max: Float, mask: Int): Modifier =
        modifier.heightIn(if (mask.defaulted(0)) Dp.Unspecified else min.dp, if (mask.defaulted(1)) Dp.Unspecified else max.dp)
}

/** LayoutWeightElement(weight, fill): the weight of a child in a Row. */
fun LayoutWeightElement(weight: Float, fill: Boolean): Modifier = with(RowScopeInstance) { Modifier.weight(weight, fill) }
