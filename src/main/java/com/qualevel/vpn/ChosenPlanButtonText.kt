/*
 * Picks the payment button's label: a null plan or nonzero price shows 去付款, only a zero-price plan
 * shows 立即開通.
 */
package com.qualevel.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ChosenPlanButtonText(
    private val chosenPlan: ServicePlan?,
) {
    @Composable
    operator fun invoke(
        textButtonScope: RowScope,
    ) {
        val text = if (chosenPlan?.priceCents != 0L) "去付款" else "立即開通"
        Text(text)
    }
}
