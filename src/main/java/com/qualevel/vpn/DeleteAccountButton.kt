package com.qualevel.vpn

import H.m0_2

import K.b0_2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Confirm button of the delete-account dialog. The deletion itself runs in DeleteAccountEffect.
 */
internal class DeleteAccountButton(
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val logout: () -> Any?,
    private val deletePassword: b0_2<String>,
    private val busy: b0_2<Boolean>,
    private val deleteDialog: b0_2<Boolean>,
    private val error: b0_2<String>,
) : (Any?, Any?) -> Any? {

    override fun invoke(p0: Any?, p1: Any?): Any? {
        invoke(p0 as K.l_2, (p1 as Number).toInt())
        return Unit
    }

    fun invoke(composer: K.l_2, changed: Int) {
        if ((changed and 3) == 2 && composer.x()) {
            composer.N()
            return
        }
        // The button is enabled only when the entered password is not blank and no deletion is in
        // progress.
        val valid = !MainActivity.dashboardDeletePassword(deletePassword).isBlank() &&
            !MainActivity.isBusy(busy)
        composer.S(-1224400529)
        // The click lambda is rebuilt only when scope, api or logout changes. The other state
        // holders are not compared, so a cached lambda keeps the ones it was built with.
        val inputsChanged = composer.i(scope) or composer.i(api) or composer.g(logout)
        var onClick = composer.H()
        if (inputsChanged || onClick === K.k_2.a) {
            onClick = {
                // busy is set before the effect is launched. The next recomposition then
                // disables the button, which blocks a second submission until the effect resets
                // busy.
                MainActivity.dashboardSetBusy(busy, true)
                scope.launch(
                    block = DeleteAccountEffect(
                        api,
                        deletePassword,
                        logout,
                        deleteDialog,
                        error,
                        busy,
                    ),
                )
            }
            composer.c0(onClick)
        }
        composer.p(false)
        m0_2.d(
            onClick as () -> Any?,
            null,
            valid,
            null,
            null,
            null,
            ComposableSingletonsMainActivity.deleteForeverText,
            composer,
            805306368,
            506,
        )
    }
}
