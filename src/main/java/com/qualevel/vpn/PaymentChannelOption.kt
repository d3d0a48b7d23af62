/*
 * Pairs a payment channel value with a name; equality compares both.
 */
package com.qualevel.vpn

data class PaymentChannelOption(
    val channel: String,
    val name: String,
)
