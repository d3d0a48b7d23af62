/*
 * Renders the login button's content: a small spinner while busy, otherwise a label chosen by the
 * current form mode.
 */
package com.qualevel.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable internal fun RowScope.LoginButtonLabel(busyState: MutableState<Boolean>, modeState: MutableState<String>) =
    if (busyState.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    else Text(
        when (modeState.value) {
            "register" -> "註冊並登入"
            "reset" -> "重設密碼"
            else -> "登入"
        },
    )
