/*
 * Fetches email auth options and stores them in Compose state; on failure the earlier value stays.
 */
package com.qualevel.vpn

import androidx.compose.runtime.MutableState

internal class LoginAuthOptionsLoader(
    private val api: ApiClient,
    private val authOptions: MutableState<EmailAuthOptions?>,
) {
    suspend fun load() {
        runCatching { api.emailAuthOptions() }
            .onSuccess { authOptions.value = it }
    }
}
