/*
 * A JSON-RPC error as a numeric code plus a message.
 */
package com.zendetor.walletconnect.jsonrpc

data class JsonRpcError(val code: Int, val message: String)
