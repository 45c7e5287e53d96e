/*
 * Runs the whole wallet flow once as one Robolectric test and prints each step: init, checking a
 * pasted link, pairing, approving one proposal and rejecting another, answering two requests,
 * disconnecting and forgetting the pairing. Every dapp message goes out through
 * CoreClient.Relay.publish and comes back to the wallet through nextEvent, whose clearCache call
 * keeps a later first() from returning the same replayed event.
 */
package com.zendetor.walletconnect.example

import com.walletconnect.android.CoreClient
import com.walletconnect.sign.client.Sign
import com.walletconnect.sign.client.SignClient
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.model.DAppMetadata
import com.zendetor.walletconnect.ParticleWalletConnect
import com.zendetor.walletconnect.domain.ParticleWalletDelegate
import com.zendetor.walletconnect.jsonrpc.JsonRpcError
import java.net.URLEncoder
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowProcess

/**
 * A wallet app using the library, with Robolectric as its Android host. The dapp on the other side
 * is played through the stand-in relay of `stubs/`; what it receives is printed as "dapp: ...".
 */
@RunWith(RobolectricTestRunner::class)
class WalletExample {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The next event that the wallet delegate brings, dropped from the replay once handled. */
    private fun nextEvent(): Sign.Model = runBlocking { withTimeout(5_000) { ParticleWalletDelegate.wcEventModels.first() } }
        .also { ParticleWalletDelegate.clearCache() }

    @Test
    fun run() {
        // the host's process id, which a real device gives and utilcode's LogUtils reads
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        // Credentials go in first; the wallet-connect project id here matches the one given in
        // DAppMetadata.
        ParticleNetwork.init("example-project-id", "example-client-key", "example-wc-project-id")
        ParticleWalletConnect.init(
            app,
            DAppMetadata("example-wc-project-id", "Example Wallet", "A wallet", "https://wallet.example", "https://wallet.example/icon.png")
        )
        println("1. init: isWalletConnectInitSuccess = ${ParticleWalletConnect.isWalletConnectInitSuccess}")
        // Registers the printing Dapp object, so every wallet answer below shows up as a dapp:
        // line.
        ParticleWalletConnect.setDappDelegate(Dapp)

        // Only word characters, as CoreClient.Pairing.pair requires for the topic part of a wc:
        // URI.
        val pairingTopic = "4a7b0c9d2e1f3a5b6c8d9e0f1a2b3c4d5e6f7a8b9c0d1e2f3a4b5c6d7e8f9a0b"
        // The wc: URI travels URL-encoded in the uri query parameter; its symKey is 64 characters.
        val link = "https://wallet.example/wc?uri=" +
            URLEncoder.encode("wc:$pairingTopic@2?relay-protocol=irn&symKey=${"5e".repeat(32)}", "UTF-8")
        // Its uri parameter decodes to a bare "wc:" with no topic or parameters.
        val badLink = "https://wallet.example/wc?uri=wc%3A"
        println("2. pasted link: isWCUri = ${ParticleWalletConnect.isWCUri(link)}; a bad one: isWCUri = ${ParticleWalletConnect.isWCUri(badLink)}")

        // parseWCUri pulls the wc: URI back out; pairing stores its symKey under the topic.
        ParticleWalletConnect.connect(ParticleWalletConnect.parseWCUri(link))
        println("3. connect: paired on ${pairingTopic.take(8)}…")

        // The dapp's turn: the proposal reaches the wallet only because step 3 paired this topic.
        CoreClient.Relay.publish(Sign.Model.SessionProposal(pairingTopic, "dapp-key-1", "Example Dapp"))
        val proposal = nextEvent() as Sign.Model.SessionProposal
        println("4. proposal from ${proposal.name}: approveSession with two accounts on two chains")
        // Both accounts and chains go into one eip155 namespace; the dapp's approval and the
        // wallet's SettledSessionResponse both arrive within this call.
        ParticleWalletConnect.approveSession(
            proposal.proposerPublicKey, "eip155",
            accounts = listOf("eip155:1:0x5A0b54D5dc17e0AadC383d2db43B0a0D3E029c4c", "eip155:137:0x5A0b54D5dc17e0AadC383d2db43B0a0D3E029c4c"),
            chains = listOf("eip155:1", "eip155:137"),
        )
        val session = (nextEvent() as Sign.Model.SettledSessionResponse).session.topic

        // The pairing outlives the first session, so a second proposal on it still arrives.
        CoreClient.Relay.publish(Sign.Model.SessionProposal(pairingTopic, "dapp-key-2", "Another Dapp"))
        val other = nextEvent() as Sign.Model.SessionProposal
        println("5. proposal from ${other.name}: rejectSession")
        // Rejection gives the wallet no event, so no nextEvent here; only the dapp prints.
        ParticleWalletConnect.rejectSession(other.proposerPublicKey, "Chain not supported")

        CoreClient.Relay.publish(request(session, 1, "personal_sign", "[\"0x48656c6c6f\",\"0x5A0b54D5dc17e0AadC383d2db43B0a0D3E029c4c\"]"))
        println("6. request ${(nextEvent() as Sign.Model.SessionRequest).request.method}: sendSuccessResponse")
        // No request id is passed: the response answers the oldest pending request on the topic,
        // here id 1.
        ParticleWalletConnect.sendSuccessResponse(session, "0x3f1c9a")

        CoreClient.Relay.publish(request(session, 2, "eth_sendTransaction", "[{\"to\":\"0x0\",\"value\":\"0x1\"}]"))
        println("7. request ${(nextEvent() as Sign.Model.SessionRequest).request.method}: sendFailedResponse")
        // Request id 2 is now the oldest pending one, so it gets the 4001 error.
        ParticleWalletConnect.sendFailedResponse(session, JsonRpcError(4001, "User rejected the request"))

        println("8. disconnect the session")
        ParticleWalletConnect.disconnect(app, session)

        // After the pairing is forgotten, publish returns false, so step 9 prints false.
        ParticleWalletConnect.delWCSessionStoreItem(pairingTopic)
        val delivered = CoreClient.Relay.publish(Sign.Model.SessionProposal(pairingTopic, "dapp-key-3", "Example Dapp"))
        println("9. delWCSessionStoreItem: a new proposal on the pairing reaches the wallet = $delivered")
    }

    private fun request(topic: String, id: Long, method: String, params: String) =
        Sign.Model.SessionRequest(topic, Sign.Model.SessionRequest.JSONRPCRequest(id, method, params))

    /** The dapp's side: prints what the wallet sent it. */
    private object Dapp : SignClient.DappDelegate {
        override fun onSessionApproved(approvedSession: Sign.Model.ApprovedSession) =
            println("   dapp: approved, accounts ${approvedSession.namespaces.values.flatMap { it.accounts }}")

        override fun onSessionRejected(rejectedSession: Sign.Model.RejectedSession) =
            println("   dapp: rejected, reason \"${rejectedSession.reason}\"")

        // Exhaustive over the two sealed JsonRpcResponse kinds, so the when needs no else branch.
        override fun onSessionRequestResponse(response: Sign.Model.SessionRequestResponse) = when (val result = response.result) {
            is Sign.Model.JsonRpcResponse.JsonRpcResult -> println("   dapp: request ${result.id} answered, result ${result.result}")
            is Sign.Model.JsonRpcResponse.JsonRpcError -> println("   dapp: request ${result.id} failed, error ${result.code} \"${result.message}\"")
        }

        override fun onSessionDelete(deletedSession: Sign.Model.DeletedSession) =
            println("   dapp: session deleted (${deletedSession.reason})")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs the example as a plain program, printing failure traces; exits 0 only on
            // success.
            val result = JUnitCore.runClasses(WalletExample::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
