/*
 * Once a second while connected, publishes this app's received and sent byte deltas as the
 * transfer rate.
 */
package com.qualevel.vpn

import android.net.TrafficStats
import android.os.Process
import kotlinx.coroutines.delay
import kotlin.math.max

suspend fun monitorTransferRate() {
    val uid = Process.myUid()
    // TrafficStats returns a negative value when unsupported, so counts are clamped to zero.
    var lastRx = max(TrafficStats.getUidRxBytes(uid), 0)
    var lastTx = max(TrafficStats.getUidTxBytes(uid), 0)
    while (TunnelController.mutableConnected.value) {
        delay(1_000)
        val rxBytes = max(TrafficStats.getUidRxBytes(uid), 0)
        val txBytes = max(TrafficStats.getUidTxBytes(uid), 0)
        // A counter drop, say from 5000 to 200, reports 0 rather than a negative rate.
        TunnelController.mutableTransferRate.value =
            TunnelController.TransferRate(
                downloadBytesPerSecond = (rxBytes - lastRx).coerceAtLeast(0),
                uploadBytesPerSecond = (txBytes - lastTx).coerceAtLeast(0),
            )
        lastRx = rxBytes
        lastTx = txBytes
    }
}
