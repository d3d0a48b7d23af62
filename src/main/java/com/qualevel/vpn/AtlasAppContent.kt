/*
 * Picks one full screen from four state holders in a fixed priority (splash, then the disclosure
 * until accepted, then login, then the dashboard), then may add up to three dialogs on top: a
 * notification prompt, an update offer, and one matching the current update download state. The
 * screens and dialogs share the b0_2 holders passed in, and their callbacks write back to them:
 * accepting, logging in or out, dismissing the prompt, or snoozing an update flips a holder so the
 * next call picks a different branch. The prompt and the offer both need the splash to be over and
 * the disclosure accepted, and the offer also waits until the prompt is gone. The download dialog
 * depends only on updateDownloadState. AtlasAppCancel builds that dialog's cancel button, which
 * calls updateManager.cancelDownload.
 */
package com.qualevel.vpn

import H.Q0_2
import H.m0_2
import K.X0_2
import K.a0_2
import K.b0_2
import K.k_2
import K.l_2
import K.p_2
import S.j_2
import android.content.SharedPreferences
import androidx.compose.runtime.Composable

/**
 * Root content of MainActivity.AtlasApp: shows the splash, disclosure, login or dashboard
 * screen, then the notification permission, update and update download dialogs on top.
 */
internal class AtlasAppContent(
    private val activity: MainActivity,
    private val disclosureStore: SharedPreferences,
    private val api: ApiClient,
    private val notificationStore: SharedPreferences,
    private val showingSplash: b0_2<Boolean>,
    private val disclosureAccepted: b0_2<Boolean>,
    private val loggedIn: b0_2<Boolean>,
    private val showNotificationPermission: b0_2<Boolean>,
    private val notificationPermission: androidx.activity.result.ActivityResultLauncher<String>,
    private val appUpdate: b0_2<AppUpdate?>,
    private val snoozedUpdateCode: a0_2,
    private val updateDownloadState: X0_2<UpdateDownloadState>,
) : (l_2, Int) -> Unit {
    /**
     * Branches are tested top-down and the first true one wins; for example, showingSplash true
     * shows Splash even when loggedIn is false. Callbacks come back from H() without their
     * function type, which is why each is cast to () -> Unit before use.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: l_2, changed: Int) {
        // When the low two bits of changed equal 2 and x() returns true, only N() runs and nothing
        // below is read or shown on this call.
        if ((changed and 3) == 2 && (composer as p_2).x()) {
            composer.N()
            return
        }
        // Every H() result below is compared with this sentinel; on a match (or a changed key) the
        // callback is built fresh and passed to c0, otherwise the value H() returned is used as
        // is.
        val empty = k_2.a
        val composerImpl = composer as p_2
        when {
            showingSplash.value -> {
                composerImpl.S(-970218518)
                activity.Splash(composerImpl, 0)
                composerImpl.p(false)
            }
            // The accept callback is rebuilt whenever i(disclosureStore) reports a change, so it
            // always writes to the store currently held.
            !disclosureAccepted.value -> {
                composerImpl.S(-970217248)
                composerImpl.S(-1633490746)
                val storeChanged = composerImpl.i(disclosureStore)
                var onAccept = composerImpl.H()
                if (storeChanged || onAccept === empty) {
                    // apply() saves in the background, but disclosureAccepted is set directly, so
                    // the next pass moves on to login or the dashboard without waiting for the
                    // write.
                    onAccept = {
                        disclosureStore.edit().putInt("accepted_version", 2).apply()
                        disclosureAccepted.value = true
                    }
                    composerImpl.c0(onAccept)
                }
                composerImpl.p(false)
                activity.Disclosure(onAccept as () -> Unit, composerImpl, 0)
                composerImpl.p(false)
            }
            !loggedIn.value -> {
                composerImpl.S(-970212736)
                composerImpl.S(5004770)
                var onLoggedIn = composerImpl.H()
                // The callback captures only the loggedIn holder and is checked against the
                // sentinel alone, so it is built once and then reused.
                if (onLoggedIn === empty) {
                    onLoggedIn = { loggedIn.value = true }
                    composerImpl.c0(onLoggedIn)
                }
                composerImpl.p(false)
                // The Login screen gets api for its own requests and reports success only by
                // calling onLoggedIn.
                activity.Login(api, onLoggedIn as () -> Unit, composerImpl, 48)
                composerImpl.p(false)
            }
            else -> {
                composerImpl.S(-970211341)
                composerImpl.S(-1633490746)
                val apiChanged = composerImpl.i(api)
                var onLogout = composerImpl.H()
                if (apiChanged || onLogout === empty) {
                    // api.logout() runs before loggedIn is cleared, so by the time the Login
                    // branch is chosen again the client has already been logged out.
                    onLogout = {
                        api.logout()
                        loggedIn.value = false
                    }
                    composerImpl.c0(onLogout)
                }
                composerImpl.p(false)
                activity.Dashboard(api, onLogout as () -> Unit, composerImpl, 0)
                composerImpl.p(false)
            }
        }
        composerImpl.S(-970208779)
        // This condition ignores loggedIn, so the prompt can appear over either the Login screen
        // or the Dashboard.
        if (!showingSplash.value && disclosureAccepted.value && showNotificationPermission.value) {
            composerImpl.S(-1633490746)
            val storeChanged = composerImpl.i(notificationStore)
            var onDismiss = composerImpl.H()
            if (storeChanged || onDismiss === empty) {
                // permission_asked is stored before the flag is cleared, so a dismissed prompt
                // stays recorded in notificationStore.
                onDismiss = {
                    notificationStore.edit().putBoolean("permission_asked", true).apply()
                    showNotificationPermission.value = false
                }
                composerImpl.c0(onDismiss)
            }
            composerImpl.p(false)
            // The call gets onDismiss, a j_2.d wrapper around NotificationPermissionContent with
            // the launcher, a wrapper around NotificationPermissionAskedContent with the prompt
            // flag, and the prompt title and text; the remaining arguments stay null or zero.
            m0_2.a(onDismiss as () -> Unit, j_2.d(1580996885, @Composable { NotificationPermissionContent(notificationStore, notificationPermission, ComposableSingletonsMainActivity.allowNotificationsText) }, composerImpl), null, j_2.d(-819636525, @Composable { NotificationPermissionAskedContent(notificationStore, showNotificationPermission, ComposableSingletonsMainActivity.notNowText) }, composerImpl), ComposableSingletonsMainActivity.notificationPromptTitle, ComposableSingletonsMainActivity.notificationPromptText, null, 0L, 0L, 0L, 0L, 0.0f, null, composerImpl, 1772592, 16276)
        }
        composerImpl.p(false)
        composerImpl.S(-970184628)
        // While the prompt is showing, appUpdate keeps its value, so a pending offer appears once
        // the prompt is dismissed.
        if (!showingSplash.value && disclosureAccepted.value && !showNotificationPermission.value) {
            val update = appUpdate.value
            if (update != null) {
                composerImpl.S(-1746271574)
                // Keying on both snoozedUpdateCode and update means a newly offered update gets a
                // callback that captures its own versionCode.
                val keysChanged = composerImpl.g(snoozedUpdateCode) or composerImpl.g(update)
                var onDismiss = composerImpl.H()
                // Dismissing and the Later button do the same two writes; dismissing an offer with
                // versionCode 42 stores 42 and clears appUpdate.
                if (keysChanged || onDismiss === empty) {
                    // Dismissing snoozes this version
                    onDismiss = {
                        snoozedUpdateCode.value = update.versionCode
                        appUpdate.value = null
                    }
                    composerImpl.c0(onDismiss)
                }
                composerImpl.p(false)
                // Install starts downloadAndInstall for the captured update and then clears
                // appUpdate, so the offer dialog is not drawn on the next pass.
                val installButton = j_2.d(-1739769871, { buttonComposer: l_2, buttonChanged: Int ->
                    if ((buttonChanged and 3) == 2 && (buttonComposer as p_2).x()) {
                        buttonComposer.N()
                    } else {
                        val buttonImpl = buttonComposer as p_2
                        buttonImpl.S(-1746271574)
                        // The click callback is rebuilt when either the activity or the update
                        // changes, so it never calls into a stale update.
                        val buttonKeysChanged = buttonImpl.i(activity) or buttonImpl.g(update)
                        var onClick = buttonImpl.H()
                        if (buttonKeysChanged || onClick === k_2.a) {
                            onClick = {
                                activity.updateManager.downloadAndInstall(update)
                                appUpdate.value = null
                            }
                            buttonImpl.c0(onClick)
                        }
                        buttonImpl.p(false)
                        m0_2.d(onClick as () -> Unit, null, false, null, null, null, ComposableSingletonsMainActivity.downloadAndInstallText, buttonImpl, 805306368, 510)
                    }
                }, composerImpl)
                // Later has the same effect as dismissing the offer: it stores update.versionCode
                // in snoozedUpdateCode and clears appUpdate.
                val snoozeButton = j_2.d(481176623, { buttonComposer: l_2, buttonChanged: Int ->
                    if ((buttonChanged and 3) == 2 && (buttonComposer as p_2).x()) {
                        buttonComposer.N()
                    } else {
                        val buttonImpl = buttonComposer as p_2
                        buttonImpl.S(-1746271574)
                        val buttonKeysChanged = buttonImpl.g(snoozedUpdateCode) or buttonImpl.g(update)
                        var onClick = buttonImpl.H()
                        if (buttonKeysChanged || onClick === k_2.a) {
                            onClick = {
                                snoozedUpdateCode.value = update.versionCode
                                appUpdate.value = null
                            }
                            buttonImpl.c0(onClick)
                        }
                        buttonImpl.p(false)
                        m0_2.d(onClick as () -> Unit, null, false, null, null, null, ComposableSingletonsMainActivity.laterText, buttonImpl, 805306368, 510)
                    }
                }, composerImpl)
                m0_2.a(onDismiss as () -> Unit, installButton,
                    null,
                    snoozeButton,
                    j_2.d(-1592844179, { titleComposer: l_2, titleChanged: Int ->
                        if ((titleChanged and 3) == 2 && (titleComposer as p_2).x()) {
                            titleComposer.N()
                        } else {
                            // The title is a fixed text prefix followed by update.versionName,
                            // taken from the update captured when this lambda was built.
                            Q0_2.b("\u767c\u73fe\u65b0\u7248\u672c " + update.versionName, null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, titleComposer, 0, 0, 131070)
                        }
                    }, composerImpl),
                    ComposableSingletonsMainActivity.updateOfferText,
                    null, 0L, 0L, 0L, 0L, 0.0f, null, composerImpl, 1772592, 16276)
            }
        }
        composerImpl.p(false)
        // The state is read once into a local val, so every branch and every captured lambda sees
        // the same object, and the is checks can smart-cast it.
        val stateSnapshot = updateDownloadState.value
        when (stateSnapshot) {
            is UpdateDownloadState.Downloading -> {
                composerImpl.S(-10226808)
                // Fraction example: 512 of 2048 bytes gives 0.25; if downloaded exceeds total,
                // coerceIn caps it at 1.0; a totalBytes of 0 or less gives a null fraction instead
                // of dividing by zero.
                val hasTotal = stateSnapshot.totalBytes > 0L
                val fraction = if (hasTotal) (stateSnapshot.downloadedBytes.toFloat() / stateSnapshot.totalBytes.toFloat()).coerceIn(0.0f, 1.0f) else null
                composerImpl.S(1849434622)
                var onDismiss = composerImpl.H()
                // The dismiss callback is an empty lambda built only once, so dismissing this
                // dialog does nothing while a download runs; it can only be stopped through the
                // cancel slot.
                if (onDismiss === empty) {
                    onDismiss = {}
                    composerImpl.c0(onDismiss)
                }
                composerImpl.p(false)
                // The cancel slot is an AtlasAppCancel, which calls updateManager.cancelDownload.
                val cancelButton = j_2.d(382101031, AtlasAppCancel(activity), composerImpl)
                m0_2.a(onDismiss as () -> Unit, ComposableSingletonsMainActivity.downloadConfirmButton, null, cancelButton, j_2.d(1363055845, @Composable { DownloadingTitleContent(stateSnapshot) }, composerImpl), j_2.d(-293950396, @Composable { DownloadProgressContent(fraction, stateSnapshot, activity) }, composerImpl), null, 0L, 0L, 0L, 0L, 0.0f, null, composerImpl, 1772598, 16276)
                composerImpl.p(false)
            }
            is UpdateDownloadState.Verifying -> {
                composerImpl.S(-970122148)
                composerImpl.S(1849434622)
                var onDismiss = composerImpl.H()
                // Verifying also uses a no-op dismiss and passes null for the slot that holds the
                // cancel button during a download, so this phase offers no way out.
                if (onDismiss === empty) {
                    onDismiss = {}
                    composerImpl.c0(onDismiss)
                }
                composerImpl.p(false)
                m0_2.a(onDismiss as () -> Unit, ComposableSingletonsMainActivity.verifyingConfirmButton, null, null, ComposableSingletonsMainActivity.verifyingPackageTitle, ComposableSingletonsMainActivity.verifyingPackageRow, null, 0L, 0L, 0L, 0L, 0.0f, null, composerImpl, 1769526, 16284)
                composerImpl.p(false)
            }
            UpdateDownloadState.Idle -> {
                // Idle draws no dialog.
                composerImpl.S(-970098426)
                composerImpl.p(false)
            }
            is UpdateDownloadState.Failed -> {
                composerImpl.S(-8664718)
                val manager = activity.updateManager
                composerImpl.S(5004770)
                val managerChanged = composerImpl.i(manager)
                var onDismiss = composerImpl.H()
                // Dismissing a failure calls cancelDownload on the current updateManager; the
                // bound reference is rebuilt whenever i(manager) reports a different manager.
                if (managerChanged || onDismiss === empty) {
                    onDismiss = manager::cancelDownload
                    composerImpl.c0(onDismiss)
                }
                composerImpl.p(false)
                // The retry and close slots get the activity, and retry also gets the failed state
                // itself, so it can act on that failure.
                val retryButton = j_2.d(-919066703, @Composable { FailedUpdateContent(activity, stateSnapshot, ComposableSingletonsMainActivity.retryText) }, composerImpl)
                val dismissButton = j_2.d(1180671727, @Composable { FailureDismissContent(activity, ComposableSingletonsMainActivity.closeText) }, composerImpl)
                val failedMessage = j_2.d(35312076, @Composable { FailureMessageContent(stateSnapshot) }, composerImpl)
                m0_2.a(onDismiss as () -> Unit, retryButton, null, dismissButton, ComposableSingletonsMainActivity.updateFailedTitle, failedMessage, null, 0L, 0L, 0L, 0L, 0.0f, null, composerImpl, 1772592, 16276)
                composerImpl.p(false)
            }
            else -> {
                composerImpl.S(-970163242)
                composerImpl.p(false)
                // Reached only for a state outside Downloading, Verifying, Idle and Failed.
                throw NoWhenBranchMatchedException()
            }
        }
    }
}

/**
 * Cancel button of the update download dialog.
 */
internal class AtlasAppCancel(
    private val activity: MainActivity,
) : (l_2, Int) -> Unit {
    /**
     * Uses the same skip check as AtlasAppContent.invoke, then draws one button labelled
     * cancelText whose click calls cancelDownload on the activity's update manager.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: l_2, changed: Int) {
        if ((changed and 3) == 2 && (composer as p_2).x()) {
            composer.N()
            return
        }
        // The manager is read on each call, so i(manager) compares against the current instance
        // and the bound reference is rebuilt if it has been replaced.
        val manager = activity.updateManager
        val composerImpl = composer as p_2
        composerImpl.S(5004770)
        val managerChanged = composerImpl.i(manager)
        var onClick = composerImpl.H()
        if (managerChanged || onClick === k_2.a) {
            onClick = manager::cancelDownload
            composerImpl.c0(onClick)
        }
        composerImpl.p(false)
        m0_2.d(onClick as () -> Unit, null, false, null, null, null, ComposableSingletonsMainActivity.cancelText, composerImpl, 805306368, 510)
    }
}
