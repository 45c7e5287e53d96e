/*
 * Builds the Basic credential once and stamps it on each request as it passes down the OkHttp
 * chain.
 */
package com.zendetor.walletconnect.rpc

import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the Basic `Authorization` header made from [username] and [password] to every request.
 */
internal class BasicAuthInterceptor(username: String, password: String) : Interceptor {
    private val credentials = Credentials.basic(username, password)

    /**
     * header() replaces any existing Authorization value.
     */
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("Authorization", credentials).build())
}
