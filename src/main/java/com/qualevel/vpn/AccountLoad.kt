/*
 * Holds everything loaded for an account in one value; membership and pendingOrder may be null.
 */
package com.qualevel.vpn

internal data class AccountLoad(
    val membership: Membership?,
    val nodes: List<VpnNode>,
    val plans: List<ServicePlan>,
    val channels: List<PaymentChannelOption>,
    val pendingOrder: PaymentOrder?,
)
