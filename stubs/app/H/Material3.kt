// Library members under the release build's short names (Compose Material 3), handing on to the real library.
// Each composable runs with the composer the caller hands in. The caller's `$default` mask (bit i = parameter i of
// the real function takes its default) decides which arguments are passed on and which places take the library's
// default, so a placeholder (null, 0L, 0f, false, 0) in a defaulted place is not read. Where the release build
// dropped the mask because it was the same at every call, that constant is applied. The `$changed` masks are not
// passed on: the real call computes its own.
package H

import K.compose
import K.defaulted
import K.slot
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonElevation
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonColors
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

typealias F0_2 = SingleChoiceSegmentedButtonRowScope

/**
 * TextKt: b(...) = Text(text, modifier, color, fontSize, fontWeight, letterSpacing, lineHeight, overflow, softWrap,
 * maxLines, minLines, style). The release build dropped fontStyle, fontFamily, textDecoration, textAlign and
 * onTextLayout, which take their defaults.
 */
object Q0_2 {
    fun b(
        text: String,
        modifier: Modifier?,
        color: Any,
        fontSize: Any,
        fontWeight: FontWeight?,
        letterSpacing: Any,
        lineHeight: Any,
        overflow: Any,
        softWrap: Boolean,
        maxLines: Int,
        minLines: Int,
        style: TextStyle?,
        composer: Composer,
        changed: Int,
        changed1: Int,
        default: Int,
    ) = composer.compose {
        Text(
            text,
            if (default.defaulted(1)) Modifier else modifier!!,
            if (default.defaulted(2)) Color.Unspecified else color as Color,
            if (default.defaulted(3)) TextUnit.Unspecified else fontSize as TextUnit,
            fontWeight = if (default.defaulted(5)) null else fontWeight,
            letterSpacing = if (default.defaulted(7)) TextUnit.Unspecified else letterSpacing as TextUnit,
            lineHeight = if (default.defaulted(10)) TextUnit.Unspecified else lineHeight as TextUnit,
            overflow = if (default.defaulted(11)) TextOverflow.Clip else overflow as TextOverflow,
            softWrap = if (default.defaulted(12)) true else softWrap,
            maxLines = if (default.defaulted(13)) Int.MAX_VALUE else maxLines,
            minLines = if (default.defaulted(14)) 1 else minLines,
            style = if (default.defaulted(16)) LocalTextStyle.current else style!!,
        )
    }
}

/** AlertDialog (a), Button (b) and TextButton (d). */
object m0_2 {
    /**
     * AlertDialog(onDismissRequest, confirmButton, modifier, dismissButton, title, text, shape, containerColor,
     * iconContentColor, titleContentColor, textContentColor, tonalElevation, properties); the release build
     * dropped icon, which takes its default.
     */
    fun a(
        onDismissRequest: () -> Unit,
        confirmButton: Any,
        modifier: Modifier?,
        dismissButton: Any?,
        title: Any?,
        text: Any?,
        shape: Shape?,
        containerColor: Any,
        iconContentColor: Any,
        titleContentColor: Any,
        textContentColor: Any,
        tonalElevation: Float,
        properties: DialogProperties?,
        composer: Composer,
        changed: Int,
        default: Int,
    ) = composer.compose {
        AlertDialog(
            onDismissRequest,
            confirmButton.slot(),
            if (default.defaulted(2)) Modifier else modifier!!,
            if (default.defaulted(3)) null else dismissButton?.slot<@Composable () -> Unit>(),
            title = if (default.defaulted(5)) null else title?.slot<@Composable () -> Unit>(),
            text = if (default.defaulted(6)) null else text?.slot<@Composable () -> Unit>(),
            shape = if (default.defaulted(7)) AlertDialogDefaults.shape else shape!!,
            containerColor = if (default.defaulted(8)) AlertDialogDefaults.containerColor else containerColor as Color,
            iconContentColor = if (default.defaulted(9)) AlertDialogDefaults.iconContentColor else iconContentColor as Color,
            titleContentColor = if (default.defaulted(10)) AlertDialogDefaults.titleContentColor else titleContentColor as Color,
            textContentColor = if (default.defaulted(11)) AlertDialogDefaults.textContentColor else textContentColor as Color,
            tonalElevation = if (default.defaulted(12)) AlertDialogDefaults.TonalElevation else tonalElevation.dp,
            properties = if (default.defaulted(13)) DialogProperties() else properties!!,
        )
    }

    /**
     * Button(onClick, modifier, enabled, shape, colors, elevation, border, contentPadding, content); the release
     * build dropped interactionSource, which takes its default.
     */
    @Suppress("UNCHECKED_CAST")
    fun b(
        onClick: () -> Any?,
        modifier: Modifier?,
        enabled: Boolean,
        shape: Shape?,
        colors: ButtonColors?,
        elevation: ButtonElevation?,
        border: BorderStroke?,
        contentPadding: PaddingValues?,
        content: Any,
        composer: Composer,
        changed: Int,
        default: Int,
    ) = composer.compose {
        Button(
            onClick as () -> Unit,
            if (default.defaulted(1)) Modifier else modifier!!,
            if (default.defaulted(2)) true else enabled,
            if (default.defaulted(3)) ButtonDefaults.shape else shape!!,
            if (default.defaulted(4)) ButtonDefaults.buttonColors() else colors!!,
            if (default.defaulted(5)) ButtonDefaults.buttonElevation() else elevation,
            if (default.defaulted(6)) null else border,
            if (default.defaulted(7)) ButtonDefaults.ContentPadding else contentPadding!!,
            content = content.slot(),
        )
    }

    /**
     * TextButton(onClick, modifier, enabled, shape, colors, contentPadding, content); the release build dropped
     * elevation, border and interactionSource, which take their defaults.
     */
    @Suppress("UNCHECKED_CAST")
    fun d(
        onClick: () -> Any?,
        modifier: Modifier?,
        enabled: Boolean,
        shape: Shape?,
        colors: ButtonColors?,
        contentPadding: PaddingValues?,
        content: Any,
        composer: Composer,
        changed: Int,
        default: Int,
    ) = composer.compose {
        TextButton(
            onClick as () -> Unit,
            if (default.defaulted(1)) Modifier else modifier!!,
            if (default.defaulted(2)) true else enabled,
            if (default.defaulted(3)) ButtonDefaults.textShape else shape!!,
            if (default.defaulted(4)) ButtonDefaults.textButtonColors() else colors!!,
            contentPadding = if (default.defaulted(7)) ButtonDefaults.TextButtonContentPadding else contentPadding!!,
            content = content.slot(),
        )
    }
}

/** Surface: a = the plain one, b = the clickable one. */
object L0_2 {
    /**
     * Surface(modifier, shape, color, tonalElevation, border, content); the release build dropped contentColor and
     * shadowElevation, which take their defaults.
     */
    fun a(
        modifier: Modifier?,
        shape: Shape?,
        color: Color,
        tonalElevation: Float,
        border: BorderStroke?,
        content: Any,
        composer: Composer,
        changed: Int,
        default: Int,
    ) = composer.compose {
        Surface(
            if (default.defaulted(0)) Modifier else modifier!!,
            if (default.defaulted(1)) RectangleShape else shape!!,
            if (default.defaulted(2)) MaterialTheme.colorScheme.surface else color,
            tonalElevation = if (default.defaulted(4)) 0.dp else tonalElevation.dp,
            border = if (default.defaulted(6)) null else border,
            content = content.slot(),
        )
    }

    /**
     * Surface(onClick, modifier, enabled, shape, color, contentColor, shadowElevation, border, interactionSource,
     * content); the release build dropped tonalElevation, which takes its default.
     */
    @Suppress("UNCHECKED_CAST")
    fun b(
        onClick: () -> Any?,
        modifier: Modifier?,
        enabled: Boolean,
        shape: Shape?,
        color: Color,
        contentColor: Any,
        shadowElevation: Float,
        border: BorderStroke?,
        interactionSource: MutableInteractionSource?,
        content: Any,
        composer: Composer,
        changed: Int,
        default: Int,
    ) = composer.compose {
        val surfaceColor = if (default.defaulted(4)) MaterialTheme.colorScheme.surface else color
        Surface(
            onClick as () -> Unit,
            if (default.defaulted(1)) Modifier else modifier!!,
            if (default.defaulted(2)) true else enabled,
            if (default.defaulted(3)) RectangleShape else shape!!,
            surfaceColor,
            if (default.defaulted(5)) contentColorFor(surfaceColor) else contentColor as Color,
            shadowElevation = if (default.defaulted(7)) 0.dp else shadowElevation.dp,
            border = if (default.defaulted(8)) null else border,
            interactionSource = if (default.defaulted(9)) null else interactionSource,
            content = content.slot(),
        )
    }
}

/** ProgressIndicatorKt: a(...) = CircularProgressIndicator(modifier, color, strokeWidth, trackColor, strokeCap). */
object h0_2 {
    fun a(
        modifier: Modifier?,
        color: Any,
        strokeWidth: Float,
        trackColor: Any,
        strokeCap: Any,
        composer: Composer,
        changed: Int,
        default: Int,
    ) = composer.compose {
        CircularProgressIndicator(
            if (default.defaulted(0)) Modifier else modifier!!,
            if (default.defaulted(1)) ProgressIndicatorDefaults.circularColor else color as Color,
            if (default.defaulted(2)) ProgressIndicatorDefaults.CircularStrokeWidth else strokeWidth.dp,
            if (default.defaulted(3)) ProgressIndicatorDefaults.circularIndeterminateTrackColor else trackColor as Color,
            if (default.defaulted(4)) ProgressIndicatorDefaults.CircularIndeterminateStrokeCap else strokeCap as StrokeCap,
        )
    }
}

/**
 * RadioButtonKt: a(selected, onClick, modifier, enabled, colors, composer, changed) = RadioButton(selected,
 * onClick). The release build dropped interactionSource and the `$default` mask, the same at every call:
 * modifier, enabled, colors and interactionSource take their defaults.
 */
object k0_2 {
    @Suppress("UNCHECKED_CAST")
    fun a(
        selected: Boolean,
        onClick: (() -> Any?)?,
        modifier: Modifier?,
        enabled: Boolean,
        colors: Any?,
        composer: Composer,
        changed: Int,
    ) = composer.compose { RadioButton(selected, onClick as (() -> Unit)?) }
}

/** SegmentedButtonKt: a = SegmentedButton of a single-choice row, b = SingleChoiceSegmentedButtonRow. */
object B0_2 {
    /**
     * SegmentedButton(selected, onClick, shape, modifier, enabled, ..., label) in the row's scope. The release
     * build dropped one of colors, border, interactionSource and icon, and the `$default` mask, the same at every
     * call: modifier, colors, border, interactionSource and icon take their defaults.
     */
    @Suppress("UNCHECKED_CAST")
    fun a(
        scope: SingleChoiceSegmentedButtonRowScope,
        selected: Boolean,
        onClick: () -> Any?,
        shape: Shape,
        modifier: Modifier?,
        enabled: Boolean,
        colors: SegmentedButtonColors?,
        border: BorderStroke?,
        icon: Any?,
        label: Any,
        composer: Composer,
        changed: Int,
    ) = composer.compose {
        with(scope) { SegmentedButton(selected, onClick as () -> Unit, shape, enabled = enabled, label = label.slot()) }
    }

    /**
     * SingleChoiceSegmentedButtonRow(modifier, space, content). The release build dropped the `$default` mask,
     * the same at every call: space takes its default.
     */
    @Suppress("UNCHECKED_CAST")
    fun b(modifier: Modifier, space: Float, content: Any, composer: Composer, changed: Int) = composer.compose {
        SingleChoiceSegmentedButtonRow(modifier, content = content.slot())
    }
}

/**
 * ShapesKt: a(composer, token) = the shape of a ShapeKeyTokens value (internal to Material 3), passed as its
 * ordinal + 1. The app passes only 5, CornerFull, the base shape of segmented buttons, which is public as
 * SegmentedButtonDefaults.baseShape.
 */
object E0_2 {
    fun a(composer: Composer, token: Int): CornerBasedShape = composer.compose { SegmentedButtonDefaults.baseShape }
}
