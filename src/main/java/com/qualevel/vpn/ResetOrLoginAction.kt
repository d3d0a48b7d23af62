/*
 * Submits the login form: reset mode calls the password-reset endpoint, and every other mode
 * authenticates, with register mode passed as a flag. Outcomes go back through shared Compose
 * state, and the busy flag is cleared after the result is handled.
 */
package com.qualevel.vpn

import androidx.compose.runtime.MutableState

internal class ResetOrLoginAction(
    private val api: ApiClient,
    private val emailState: MutableState<String>,
    private val modeState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val codeState: MutableState<String>,
    private val confirmPasswordState: MutableState<String>,
    private val onSuccess: () -> Unit,
    private val errorState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
) {
    suspend fun run() {
        runCatching {
            if (modeState.value == "reset") {
                api.resetPassword(emailState.value, codeState.value, passwordState.value)
            } else {
                api.authenticate(
                    emailState.value,
                    passwordState.value,
                    modeState.value == "register",
                    codeState.value,
                )
            }
        }.onSuccess {
            // The mode is read again after the suspended call, so a mode change made during that
            // call changes which branch runs.
            if (modeState.value == "reset") {
                // After a reset, return to the login form with cleared fields.
                modeState.value = "login"
                passwordState.value = ""
                confirmPasswordState.value = ""
                codeState.value = ""
                errorState.value = "密碼已重設，請使用新密碼登入"
            } else {
                onSuccess()
            }
        }.onFailure {
            // Shows the exception message, or a generic failure text when the message is null.
            errorState.value = it.message ?: "操作失敗"
        }
        busyState.value = false
    }
}
