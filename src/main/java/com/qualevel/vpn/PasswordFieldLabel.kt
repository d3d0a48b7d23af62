/*
 * Labels the password field as a new password in reset mode and as a plain password otherwise.
 */
package com.qualevel.vpn

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun PasswordFieldLabel(modeState: MutableState<String>) = Text(
    if (modeState.value == "reset") "新密碼" else "密碼",
)
