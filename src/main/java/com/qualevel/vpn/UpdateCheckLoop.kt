package com.qualevel.vpn

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Polls for an available update once a minute; failed checks are ignored and a snoozed version is not offered again.
internal suspend fun updateCheckLoop(
    api: ApiClient,
    snoozedUpdateCode: MutableIntState,
    appUpdate: MutableState<AppUpdate?>,
) {
    while (true) {
        // Any exception, including cancellation, becomes null here; a cancelled loop then stops at
        // the delay.
        val update = runCatching { api.availableUpdate() }.getOrNull()
        // A snoozed version is skipped without clearing an update already shown.
        if (update != null && update.versionCode != snoozedUpdateCode.intValue) {
            appUpdate.value = update
        }
        delay(60_000)
    }
}
