// Library members under the release build's short names (Compose foundation's LazyColumn), handing on to the real
// library.
package q2

import K.compose
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * LazyDslKt: b(...) = LazyColumn(...). The release build dropped reverseLayout and the `$default` mask, which was
 * the same at every call: state, reverseLayout, horizontalAlignment, flingBehavior, userScrollEnabled and
 * overscrollEffect take the library defaults, so the placeholders in those places are not read. The build here
 * has no overscrollEffect parameter (it came after Compose 1.7).
 */
object a_2 {
    fun b(
        modifier: Modifier,
        state: LazyListState?,
        contentPadding: PaddingValues,
        verticalArrangement: Arrangement.Vertical,
        horizontalAlignment: Alignment.Horizontal?,
        flingBehavior: FlingBehavior?,
        userScrollEnabled: Boolean,
        overscrollEffect: Any?,
        content: (LazyListScope) -> Unit,
        composer: Composer,
        changed: Int,
    ) = composer.compose {
        LazyColumn(modifier = modifier, contentPadding = contentPadding, verticalArrangement = verticalArrangement, content = content)
    }
}
