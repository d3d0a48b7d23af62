/*
 * Renders one selectable service plan as a radio button, a name with a summary line, and a price.
 * Tapping writes this plan's id into the shared selectedPlanID state. The radio's checked look
 * comes only from the active flag the caller computes, not from comparing ids here. Byte and money
 * formatting are delegated to the activity.
 */
package com.qualevel.vpn

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PlanItemContent(
  private val active: Boolean,
  private val plan: ServicePlan,
  private val activity: MainActivity,
  private val selectedPlanID: MutableState<Long?>,
) {
  @Composable
  operator fun invoke() {
    Row(
      modifier = Modifier
        .padding(14.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      RadioButton(
        selected = active,
        onClick = remember(plan) { { selectedPlanID.value = plan.id } },
      )
      Column(modifier = Modifier
        .weight(1f)) {
        Text(text = plan.name, color = Color.White, fontWeight = FontWeight.SemiBold)
        // With durationDays 30 and deviceLimit 3, this reads "30 天 · <formatted traffic> · 3 台設備".
        Text(
          text = "${plan.durationDays} 天 · ${activity.formatBytes(plan.trafficBytes)} · ${plan.deviceLimit} 台設備",
          color = MainActivity.Muted,
          fontSize = 11.sp,
        )
      }
      // The price is passed as integer cents together with its currency code, and formatMoney
      // produces the shown text.
      Text(
        text = activity.formatMoney(plan.priceCents, plan.currency),
        color = MainActivity.Mint,
        fontWeight = FontWeight.Black,
      )
    }
  }
}
