/*
 * Runs the update polling loop only while the lifecycle owner is at least STARTED.
 * repeatOnLifecycle cancels the loop on stop and starts a fresh one, which checks at once, on each
 * return to STARTED.
 */
package com.qualevel.vpn

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

internal suspend fun updateCheckLauncher(
    lifecycleOwner: LifecycleOwner,
    api: ApiClient,
    snoozedUpdateCode: MutableIntState,
    appUpdate: MutableState<AppUpdate?>,
) {
    lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        updateCheckLoop(api, snoozedUpdateCode, appUpdate)
    }
}
