// Library members under the release build's short names (Compose foundation's scrolling), handing on to the real
// library.
package K1

import K.compose
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** ScrollKt: L(composer) = rememberScrollState(), T(modifier, state) = modifier.verticalScroll(state). */
object A_2 {
    fun L(composer: Composer): ScrollState = composer.compose { rememberScrollState() }

    fun T(modifier: Modifier, state: ScrollState): Modifier = modifier.verticalScroll(state)
}
