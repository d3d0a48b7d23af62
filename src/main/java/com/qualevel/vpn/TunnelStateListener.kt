package com.qualevel.vpn

import W1.e_2
import W1.f_2

class TunnelStateListener : f_2 {
    override fun getName(): String = "atlas"

    override fun onStateChange(newState: e_2) {
        // Only UP counts as connected; every other state reports disconnected.
        TunnelController.updateConnected(newState == e_2.UP)
    }
}
