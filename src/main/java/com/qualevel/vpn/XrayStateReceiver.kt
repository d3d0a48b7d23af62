package com.qualevel.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives XrayVpnService's state broadcasts and hands them to TunnelController. */
class XrayStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        TunnelController.handleXrayState(context, intent)
    }
}
