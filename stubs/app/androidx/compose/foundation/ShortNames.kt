// Library members under the release build's short names (Compose foundation's clickable), handing on to the real
// library.
@file:JvmName("ShortNamesKt")

package androidx.compose.foundation

import K.defaulted
import androidx.compose.ui.Modifier

/**
 * ClickableKt: d(modifier, enabled, onClickLabel, onClick, mask) = modifier.clickable(enabled, onClickLabel,
 * onClick = onClick); mask is the `$default` mask (bit 0 enabled, bit 1 onClickLabel; role is always the default).
 */
object a_2 {
    @Suppress("UNCHECKED_CAST")
    fun d(modifier: Modifier, enabled: Boolean, onClickLabel: String?, onClick: () -> Any?, mask: Int): Modifier =
        modifier.clickable(
            enabled = if (mask.defaulted(0)) true else enabled,
            onClickLabel = if (mask.defaulted(1)) null else onClickLabel,
            onClick = onClick as () -> Unit,
        )
}
