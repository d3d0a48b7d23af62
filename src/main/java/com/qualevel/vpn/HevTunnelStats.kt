/*
 * Immutable snapshot of packet and byte counts, transmitted and received.
 */
package com.qualevel.vpn

/**
 * Being a data class, equal counts make two snapshots equal.
 */
data class HevTunnelStats(
    val transmittedPackets: Long,
    val transmittedBytes: Long,
    val receivedPackets: Long,
    val receivedBytes: Long
)
