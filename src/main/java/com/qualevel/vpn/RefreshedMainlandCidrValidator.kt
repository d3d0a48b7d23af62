/*
 * Wraps validMainlandCIDRs as a (List<String>) -> Boolean function object.
 */
package com.qualevel.vpn

private class RefreshedMainlandCidrValidator(
    private val receiver: ApiClient,
) : (List<String>) -> Boolean {
        override fun invoke(p1: List<String>): Boolean {
            return validMainlandCIDRs(p1)
        }
}
