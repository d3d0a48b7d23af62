// Library members under the release build's short names (WireGuard tunnel library), handing on to the real library.
package W1

import com.wireguard.android.backend.Tunnel

typealias f_2 = Tunnel
typealias e_2 = Tunnel.State
