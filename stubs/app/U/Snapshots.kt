// Library members under the release build's short names (Compose runtime snapshots), handing on to the real library.
package U

import androidx.compose.runtime.snapshots.SnapshotStateMap

/** SnapshotStateMap, as the app uses it: node id to measured latency. */
typealias u_2 = SnapshotStateMap<Long, Long>
