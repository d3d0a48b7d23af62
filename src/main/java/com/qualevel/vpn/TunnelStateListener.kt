/*
 * A WireGuard tunnel whose state changes report connected only when the new state is UP.
 */
package com.qualevel.vpn

import com.wireguard.android.backend.Tunnel

class TunnelStateListener : Tunnel {
    override fun getName(): String = "atlas"

    override fun onStateChange(newState: Tunnel.State) {
        TunnelController.updateConnected(newState == Tunnel.State.UP)
    }
}
