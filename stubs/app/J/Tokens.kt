// Library members under the release build's short names (Compose Material 3 tokens), handing on to the real library.
package J

import androidx.compose.material3.SegmentedButtonDefaults

/** OutlinedSegmentedButtonTokens (internal to Material 3): a = OutlineWidth, public as SegmentedButtonDefaults.BorderWidth. */
object i_2 {
    val a: Float get() = SegmentedButtonDefaults.BorderWidth.value
}
