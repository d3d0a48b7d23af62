/*
 * Reconnects using the stored WireGuard config, with defaults for other unsaved settings, and
 * returns early if no config is stored.
 */
package com.qualevel.vpn

suspend fun restoreTunnel() {
    val store = TunnelController.store
    val config = store.get("wireguard_config") ?: return
    // A missing or non-numeric stored node id becomes 0.
    TunnelController.connect(
        ProvisionedTunnel(
            nodeID = store.get("active_node_id")?.toLongOrNull() ?: 0L,
            protocol = store.get("active_protocol") ?: "wireguard",
            config = config,
            nodeName = "暢聯",
            routes = store.get("wireguard_split_routes").orEmpty(),
            dns = "",
            routePolicy = store.get("route_policy") ?: "international",
            routeMode = store.get("route_mode") ?: "global",
        ),
    )
}
