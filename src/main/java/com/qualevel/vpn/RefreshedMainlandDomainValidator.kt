/*
 * Wraps validMainlandDomains as a (List<String>) -> Boolean function object for domain lists.
 */
package com.qualevel.vpn

private class RefreshedMainlandDomainValidator(
    private val receiver: ApiClient,
) : (List<String>) -> Boolean {
        override fun invoke(p1: List<String>): Boolean {
            return validMainlandDomains(p1)
        }
}
