package com.qualevel.vpn

private val LocalCredentialPattern = Regex("^[a-f0-9]{32}$")

internal fun buildHevTunnelConfig(
    socksPort: Int,
    socksUsername: String,
    socksPassword: String,
): String {
    require(socksPort in 1..65535) { "SOCKS 連接埠無效" }
    // Hex-only credentials cannot break out of the single-quoted YAML values below.
    require(socksUsername.matches(LocalCredentialPattern)) { "SOCKS 用戶名無效" }
    require(socksPassword.matches(LocalCredentialPattern)) { "SOCKS 密碼無效" }

    // trimIndent strips the final newline, so one is appended.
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
