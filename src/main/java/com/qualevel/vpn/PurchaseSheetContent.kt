package com.qualevel.vpn

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PurchaseSheetContent(
    private val purchaseDialog: MutableState<Boolean>,
    private val currentOrder: PaymentOrder?
) {
    @Composable
    operator fun invoke() {
        // Tapping only closes the dialog; the order, which may be null, goes to
        // PendingOrderCloseButtonText.
        TextButton(onClick = { purchaseDialog.value = false }) {
            PendingOrderCloseButtonText(currentOrder)(this)
        }
    }
}
