/*
 * Requests a public URL chosen by route policy, using an OkHttp client with short timeouts. It
 * returns on the first 2xx or 3xx response. Otherwise it throws with the last failure's message
 * after all attempts are used.
 */
package com.qualevel.vpn

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

// Checks that traffic leaves through the tunnel, retrying up to three times
internal fun validateTunnelExit(routePolicy: String) {
        // china_return requests a mainland site; every other policy requests a 204 endpoint.
        val url =
            when (routePolicy) {
                "china_return" -> "https://www.baidu.com/"
                else -> "https://www.google.com/generate_204"
            }
        val client =
            OkHttpClient.Builder()
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .writeTimeout(8, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS)
                .build()
        var lastError: Throwable? = null
        repeat(3) { attempt ->
            try {
                val request =
                    Request.Builder()
                        .url(url)
                        .header("Cache-Control", "no-cache")
                        .build()
                client.newCall(request).execute().use { response ->
                    if (response.code !in 200..399) {
                        throw IllegalStateException("出口檢查返回異常狀態")
                    }
                }
                // repeat is inline, so this return leaves validateTunnelExit itself, not just the
                // current attempt.
                return
            } catch (error: Throwable) {
                lastError = error
            }
            // Pauses 600 ms only between attempts, so a full failure means three tries and two
            // pauses.
            if (attempt < 2) {
                Thread.sleep(600)
            }
        }
        throw IllegalStateException("節點無法存取目標網絡：${lastError?.message ?: "逾時"}")
    }
