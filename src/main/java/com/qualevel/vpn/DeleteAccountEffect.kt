/*
 * Deletes the account after stopping tunnel upkeep and trying to disconnect. It sends the password
 * from deletePassword to api.deleteAccount. On failure it puts the exception message, or a fixed
 * fallback, into error; on success it forgets the tunnel identity, closes the dialog and calls
 * logout. On both outcomes the password is cleared and busy is reset.
 */
package com.qualevel.vpn

import K.b0_2

import kotlinx.coroutines.CoroutineScope

internal class DeleteAccountEffect(
    private val api: ApiClient,
    private val deletePassword: b0_2<String>,
    private val logout: () -> Any?,
    private val deleteDialog: b0_2<Boolean>,
    private val error: b0_2<String>,
    private val busy: b0_2<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p1: CoroutineScope) {
        TunnelController.stopMaintaining()
        // A failed disconnect does not stop the account deletion
        runCatching {
            TunnelController.disconnect()
        }
        val result = runCatching {
            val password = MainActivity.dashboardDeletePassword(deletePassword)
            api.deleteAccount(password)
        }
        result.exceptionOrNull()?.let { MainActivity.dashboardSetError(error, it.message ?: "刪除帳戶失敗") }
        if (result.isSuccess) {
            TunnelController.forgetIdentity()
            MainActivity.dashboardSetDeleteDialog(deleteDialog, false)
            logout.invoke()
        }
        MainActivity.dashboardSetDeletePassword(deletePassword, "")
        MainActivity.dashboardSetBusy(busy, false)
    }
}
