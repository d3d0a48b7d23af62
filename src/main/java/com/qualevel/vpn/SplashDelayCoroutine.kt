package com.qualevel.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Keeps the splash screen visible for a fixed time, then hides it.
internal suspend fun splashDelayCoroutine(showingSplash: MutableState<Boolean>) {
    // Cancellation during this 1_800 ms delay leaves the splash visible.
    delay(1_800)
    showingSplash.value = false
}
