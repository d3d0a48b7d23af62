package com.qualevel.vpn

import android.os.SystemClock

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

// TCP connect time to the node's probe endpoint in milliseconds, or null when unreachable
internal fun measureLatency(node: VpnNode): Long? =
        runCatching {
            // Brackets are stripped so a bracketed IPv6 literal is passed as a plain address.
            val host = node.probeHost.removePrefix("[").removeSuffix("]")
            val started = SystemClock.elapsedRealtimeNanos()
            // Any failure, including the 1500 ms connect timeout, becomes null through
            // runCatching.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, node.probePort), 1500)
            }
            // Clamped to 1 so a sub-millisecond connect never reports zero.
            TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos() - started).coerceAtLeast(1)
        }.getOrNull()
