/*
 * Disconnects the tunnel, storing any failure message in error; busy is cleared even after
 * failure.
 */
package com.qualevel.vpn

import K.b0_2

internal suspend fun disconnectTunnel(error: b0_2<String>, busy: b0_2<Boolean>) {
    try {
        TunnelController.disconnect()
    } catch (failure: Throwable) {
        MainActivity.setError(error, failure.message ?: "斷開失敗")
    }
    MainActivity.setBusy(busy, false)
}
