// Library members under the release build's short names (Compose UI's layout node), handing on to the real library.
// ComposeUiNode is internal to UI (published for the inline Layout), and no public member gives these values, so
// this file names it with the visibility check suppressed.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package v0

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.ComposeUiNode

/** ComposeUiNode.Companion. */
@OptIn(ExperimentalComposeUiApi::class)
internal object e_2 {
    val b = ComposeUiNode.Constructor
    val d = ComposeUiNode.SetModifier
    val e = ComposeUiNode.SetResolvedCompositionLocals
    val f = ComposeUiNode.SetMeasurePolicy
    val g = ComposeUiNode.SetCompositeKeyHash
}
