/*
 * Exception with a message and a numeric status that defaults to 0.
 */
package com.qualevel.vpn

class ApiException(
    message: String,
    val status: Int = 0,
) : Exception(message)
