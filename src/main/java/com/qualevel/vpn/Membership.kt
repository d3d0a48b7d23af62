/*
 * Holds plan name, expiry, traffic byte counts and device limit with count as immutable values.
 */
package com.qualevel.vpn

data class Membership(
    val planName: String,
    val expiresAt: String,
    val trafficBytes: Long,
    val trafficUsed: Long,
    val trafficRemaining: Long,
    val deviceLimit: Int,
    val deviceCount: Int,
    val serviceUntil: String,
)
