/*
 * Stops and disconnects the tunnel, logs out remotely ignoring failures, then runs logout.
 */
package com.qualevel.vpn

internal suspend fun dashboardLogout(logout: () -> Unit, api: ApiClient) {
    TunnelController.stopMaintaining()
    runCatching { TunnelController.disconnect() }
    runCatching { api.logoutRemote() }
    TunnelController.clearConnectionPreference()
    logout()
}
