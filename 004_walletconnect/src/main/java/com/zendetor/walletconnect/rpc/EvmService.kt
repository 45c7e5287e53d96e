/*
 * Thin wrapper that forwards the request string to EvmRpcApi unchanged.
 */
package com.zendetor.walletconnect.rpc

import androidx.annotation.Keep

@Keep
internal class EvmService(private val evmApi: EvmRpcApi) {
    suspend fun rpc(reqBody: String) = evmApi.rpc(reqBody)
}
