/*
 * Asks TunnelController to re-evaluate the underlying network whenever any network appears, is
 * lost or changes capabilities.
 */
package com.qualevel.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class ObserveUnderlyingNetworkCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        TunnelController.refreshUnderlyingNetwork()
    }

    override fun onLost(network: Network) {
        TunnelController.refreshUnderlyingNetwork()
    }

    /**
     * This also fires for an already available network whose capabilities change, for example
     * becoming metered.
     */
    override fun onCapabilitiesChanged(
        network: Network,
        capabilities: NetworkCapabilities,
    ) {
        TunnelController.refreshUnderlyingNetwork()
    }
}
