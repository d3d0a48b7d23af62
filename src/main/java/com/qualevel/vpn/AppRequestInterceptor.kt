/*
 * OkHttp interceptor that passes each request on in the form returned by AppRequestSigner.signed.
 */
package com.qualevel.vpn

import okhttp3.Interceptor
import okhttp3.Response

class AppRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(AppRequestSigner.signed(chain.request()))
    }
}
