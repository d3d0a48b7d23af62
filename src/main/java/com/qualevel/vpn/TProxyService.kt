/*
 * Runs the hev-socks5-tunnel native library against an existing VPN interface. start writes a YAML
 * config into the app's files directory and hands its path and the interface descriptor to native
 * start. The companion loads the library on first use, and stop, isRunning and stats act on
 * process-wide native state rather than on an instance. buildHevTunnelConfig checks the port and
 * the 32-character lowercase hex credentials before putting them into the YAML.
 */
package com.qualevel.vpn

import android.content.Context
import android.os.ParcelFileDescriptor

import java.io.File

internal class TProxyService(
    private val context: Context,
    private val vpnInterface: ParcelFileDescriptor,
    private val socksPort: Int,
    private val socksUsername: String,
    private val socksPassword: String,
) {
    fun start(): Boolean {
        val file = File(context.filesDir, CONFIG_FILE_NAME)
        // Each start overwrites the previous config file.
        file.writeText(buildHevTunnelConfig(socksPort, socksUsername, socksPassword))
        // The raw fd is passed without detaching, so vpnInterface keeps ownership and must stay
        // open while the tunnel runs.
        return TProxyStartService(file.absolutePath, vpnInterface.fd)
    }

    companion object {
        private const val CONFIG_FILE_NAME = "hev-socks5-tunnel.yaml"

        init {
            System.loadLibrary("hev-socks5-tunnel")
        }

        fun isRunning(): Boolean = TProxyIsRunning()

        // The native side reports exactly four counters.
        fun stats(): HevTunnelStats? {
            // A null array or one of any other length yields null.
            return TProxyGetStats()
                ?.takeIf { values -> values.size == 4 }
                ?.let { values -> HevTunnelStats(values[0], values[1], values[2], values[3]) }
        }

        fun stop(): Boolean {
            return TProxyStopService()
        }

        @JvmStatic
        private external fun TProxyStartService(configPath: String, fd: Int): Boolean

        @JvmStatic
        private external fun TProxyStopService(): Boolean

        @JvmStatic
        private external fun TProxyIsRunning(): Boolean

        @JvmStatic
        private external fun TProxyGetStats(): LongArray?
    }
}

private val LocalCredentialPattern = Regex("^[a-f0-9]{32}$")

internal fun buildHevTunnelConfig(
    socksPort: Int,
    socksUsername: String,
    socksPassword: String,
): String {
    require(socksPort in 1..65535) { "SOCKS 連接埠無效" }
    // The hex-only pattern keeps the credentials from containing a quote that would break the
    // single-quoted YAML values.
    require(socksUsername.matches(LocalCredentialPattern)) { "SOCKS 用戶名無效" }
    require(socksPassword.matches(LocalCredentialPattern)) { "SOCKS 密碼無效" }

    // trimIndent drops the leading and trailing blank lines, and the appended newline ends the
    // file with a line break.
    return """
tunnel:
  mtu: 1280
  ipv4: 172.19.0.1
  ipv6: 'fdfe:dcba:9876::1'
socks5:
  port: $socksPort
  address: 127.0.0.1
  udp: 'udp'
  username: '$socksUsername'
  password: '$socksPassword'
misc:
  tcp-read-write-timeout: 300000
  udp-read-write-timeout: 60000
  log-level: warn
""".trimIndent() + '\n'
}
