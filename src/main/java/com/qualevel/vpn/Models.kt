package com.qualevel.vpn

/**
 * A node as listed by the server. probeHost and probePort default to host and port when the
 * server gives none.
 */
data class VpnNode(
    val id: Long,
    val name: String,
    val region: String,
    val host: String,
    val port: Int,
    val protocol: String,
    val probeHost: String,
    val probePort: Int,
    val routePolicy: String,
)

/**
 * A plan on sale; a price of 0 cents marks a free plan.
 */
data class ServicePlan(
    val id: Long,
    val name: String,
    val priceCents: Long,
    val currency: String,
    val durationDays: Int,
    val trafficBytes: Long,
    val deviceLimit: Int,
)

/**
 * A release newer than this build; downloadURL is already resolved against the API base.
 */
data class AppUpdate(
    val versionName: String,
    val versionCode: Int,
    val downloadURL: String,
)
