/*
 * Requests an emailed verification code and reports the result, success included, through the
 * shared error message before clearing the busy flag.
 */
package com.qualevel.vpn

import androidx.compose.runtime.MutableState

internal class SendEmailCodeAction(
    private val api: ApiClient,
    private val emailState: MutableState<String>,
    private val modeState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
) {
    suspend fun run() {
        runCatching {
            val email = emailState.value
            // Login mode also maps to password_reset, so only register mode asks for a
            // registration code.
            val purpose = if (modeState.value == "register") "register" else "password_reset"
            api.sendEmailCode(email, purpose)
        }.onSuccess {
            errorState.value = "驗證碼已發送，10 分鐘內有效"
        }.onFailure {
            errorState.value = it.message ?: "發送失敗"
        }
        busyState.value = false
    }
}
