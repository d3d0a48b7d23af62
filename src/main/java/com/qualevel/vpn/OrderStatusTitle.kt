/*
 * Shows a title chosen from the current order's status and from whether a membership exists.
 */
package com.qualevel.vpn

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OrderStatusTitle(
    private val currentOrder: PaymentOrder?,
    private val membership: MutableState<Membership?>
) {
    @Composable
    operator fun invoke() {
        // A null order yields false here, so the membership check decides the title.
        val text = if (currentOrder?.status.equals("pending")) "等待付款" else if (membership.value == null) "開通會員" else "會員續費"
        Text(text = text)
    }
}
