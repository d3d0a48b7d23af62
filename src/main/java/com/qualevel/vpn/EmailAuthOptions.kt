/*
 * Holds two flags for the email verification and password-reset options.
 */
package com.qualevel.vpn

data class EmailAuthOptions(
    val registrationVerificationRequired: Boolean,
    val passwordResetAvailable: Boolean,
)
