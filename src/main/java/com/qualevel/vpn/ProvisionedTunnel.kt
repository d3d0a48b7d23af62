/*
 * Holds a node's ID, protocol, config text, routes, DNS and route policy; gfwRules defaults to
 * empty and routeMode to global.
 */
package com.qualevel.vpn

data class ProvisionedTunnel(
    val nodeID: Long,
    val protocol: String,
    val config: String,
    val nodeName: String,
    val routes: String,
    val dns: String,
    val routePolicy: String,
    val gfwRules: String = "",
    val routeMode: String = "global",
)
