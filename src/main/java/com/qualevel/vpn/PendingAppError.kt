/*
 * Bundles one error record with its ID, app version, category, message, stack trace, device, OS,
 * node and route mode.
 */
package com.qualevel.vpn

data class PendingAppError(
    val id: Long,
    val platform: String,
    val appVersion: String,
    val versionCode: Int,
    val category: String,
    val message: String,
    val stackTrace: String,
    val deviceModel: String,
    val osVersion: String,
    val nodeName: String,
    val routeMode: String,
)
