/*
 * Labels the close button: a pending current order shows 關閉窗口, and a null order or any other
 * status shows 稍後.
 */
package com.qualevel.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PendingOrderCloseButtonText(
    private val currentOrder: PaymentOrder?,
) {
    @Composable
    operator fun invoke(
        textButtonScope: RowScope,
    ) {
        val text = if (currentOrder?.status == "pending") "關閉窗口" else "稍後"
        Text(text)
    }
}
