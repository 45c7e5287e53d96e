/*
 * Retrofit endpoint that POSTs a raw string body and returns the unparsed response.
 */
package com.zendetor.walletconnect.rpc

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.POST

interface EvmRpcApi {
    @POST("/evm-chain")
    suspend fun rpc(@Body body: String): ResponseBody?
}
