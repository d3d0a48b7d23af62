/*
 * Holds order number, status, payment URL, channel, and amount in cents with currency.
 */
package com.qualevel.vpn

data class PaymentOrder(
    val orderNo: String,
    val status: String,
    val paymentURL: String,
    val channel: String,
    val amountCents: Long,
    val currency: String,
)
