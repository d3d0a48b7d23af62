/*
 * Holds the chosen underlying network, its label, metering and DNS servers.
 */
package com.qualevel.vpn

import android.net.Network

data class UnderlyingNetworkSelection(
    val wifi: Network?,
    val network: Network?,
    val label: String,
    val metered: Boolean,
    val dnsServers: List<String>,
)
