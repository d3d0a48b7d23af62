/*
 * Logs in or registers through the API, chosen by the register flag, and then keeps the returned
 * credentials in secure storage. It saves the token, any refresh token and the user id.
 */
package com.qualevel.vpn

import org.json.JSONObject

internal fun ApiClient.authenticateRequest(
        email: String,
        password: String,
        verificationCode: String,
        register: Boolean,
    ) {
        // Email and verification code are trimmed, but the password is sent exactly as typed.
        val body =
            JSONObject()
                .put("email", email.trim())
                .put("password", password)
                .put("verification_code", verificationCode.trim())
                .put("client_id", deviceID())
                .put("platform", "android")
        val response =
            request(
                "/auth/${if (register) "register" else "login"}",
                "POST",
                body,
                false,
            )
        secureStore.put("api_token", response.getString("token"))
        // A blank refresh token is treated as absent
        response.optString("refresh_token").takeUnless { it.isBlank() }?.let { secureStore.put("refresh_token", it) }
        secureStore.put("account_id", response.getJSONObject("user").getLong("id").toString())
    }
