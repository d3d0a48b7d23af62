/*
 * Every 30 seconds, maintains the connection if wanted, and swallows failures so the loop
 * continues.
 */
package com.qualevel.vpn

import kotlinx.coroutines.delay

suspend fun superviseConnection() {
    while (true) {
        delay(30_000)
        if (!TunnelController.connectionWanted()) continue
        runCatching { TunnelController.maintainConnection() }
    }
}
