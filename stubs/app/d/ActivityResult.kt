// Library members under the release build's short names (androidx.activity), handing on to the real library.
package d

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher

/** ActivityResultLauncher, as the app's dashboard uses it: the VPN-consent launcher. */
typealias e_2 = ActivityResultLauncher<Intent>
