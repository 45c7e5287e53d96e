/*
 * Sends one JSON-RPC body through NetService.evmService.rpc to a local MockWebServer and checks
 * the single recorded request, its path, Basic credentials and body, plus the reply passed back
 * unchanged.
 */
package com.zendetor.walletconnect.rpc

import com.zendetor.base.ParticleNetwork
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test

class NetServiceTest {
    @Test
    fun rpcPostsTheBodyWithBasicAuthToEvmChain() {
        val body = """{"jsonrpc":"2.0","id":1,"method":"eth_chainId","params":[]}"""
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"jsonrpc":"2.0","id":1,"result":"0x1"}"""))
            // Runs first, since the expected Authorization header is built from this project id
            // and client key.
            ParticleNetwork.init("project-id", "client-key", "wc-project-id")
            // The test relies on NetService taking its base URL from this property.
            System.setProperty("pn.rpc.url", server.url("/").toString())

            val answer = runBlocking { NetService.evmService.rpc(body) }!!.string()

            val request = server.takeRequest()
            assertEquals("/evm-chain", request.path)
            assertEquals(Credentials.basic("project-id", "client-key"), request.getHeader("Authorization"))
            assertEquals(body, request.body.readUtf8())
            assertEquals("""{"jsonrpc":"2.0","id":1,"result":"0x1"}""", answer)
        }
    }
}
