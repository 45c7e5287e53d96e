/*
 * Every test starts from setUp, which sets the credentials, initializes ParticleWalletConnect and
 * records each dapp callback into dappReceived. A test plays the dapp by publishing on
 * CoreClient.Relay and the wallet through ParticleWalletConnect; SignClient answers synchronously,
 * so results are in place when a call returns. Each proposal pairs a fresh random topic, so tests
 * never share a pairing or proposer key.
 */
package com.zendetor.walletconnect

import com.walletconnect.android.CoreClient
import com.walletconnect.sign.client.Sign
import com.walletconnect.sign.client.SignClient
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.model.DAppMetadata
import com.zendetor.base.model.Eth
import com.zendetor.walletconnect.domain.ParticleWalletDelegate
import com.zendetor.walletconnect.jsonrpc.JsonRpcError
import java.lang.reflect.Proxy
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The jobs of this part's ParticleWalletConnect, with the test playing the dapp through the
 * stand-in relay. Compiled into every part that holds a ParticleWalletConnect.
 */
@RunWith(RobolectricTestRunner::class)
class WalletConnectTest {
    /**
     * First argument of each dapp callback, in call order; tests read its single or last element.
     */
    private val dappReceived = mutableListOf<Any>()
    /**
     * A 64-character key used in every pairing URI here, and the text that
     * connectKeepsThePairingKeyOutOfTheLog must not find in any log message.
     */
    private val symKey = "ab".repeat(32)

    @Before
    fun setUp() {
        ParticleNetwork.init("project-id", "client-key", "wc-project-id")
        ParticleWalletConnect.init(
            RuntimeEnvironment.getApplication(),
            DAppMetadata("wc-project-id", "Wallet", "A test wallet", "https://wallet.example", "https://wallet.example/icon.png")
        )
        // A recording proxy acts as the dapp, so assertions can compare the exact models sent.
        ParticleWalletConnect.setDappDelegate(recorder<SignClient.DappDelegate>(dappReceived))
    }

    @Test
    fun proposalOnConnectedPairingReachesWcEventModels() = runBlocking {
        val proposal = propose()
        assertEquals(proposal, withTimeout(5_000) { walletEvents.first { it == proposal } })
    }

    @Test
    fun setWalletDelegateReceivesTheEvents() {
        val walletReceived = mutableListOf<Any>()
        // Replaces the wallet delegate so the proposal lands in walletReceived; the finally puts
        // ParticleWalletDelegate back so other tests still see walletEvents.
        ParticleWalletConnect.setWalletDelegate(recorder<SignClient.WalletDelegate>(walletReceived))
        try {
            assertEquals(listOf(propose()), walletReceived)
        } finally {
            ParticleWalletConnect.setWalletDelegate(ParticleWalletDelegate)
        }
    }

    @Test
    fun connectKeepsNoMalformedPairing() {
        // The URI has no symKey, so the pairing fails with an error and keeps no key; a proposal
        // on that topic is then not delivered.
        ParticleWalletConnect.connect("wc:badbad@2?relay-protocol=irn")
        assertFalse(CoreClient.Relay.publish(Sign.Model.SessionProposal("badbad", "dapp-key", "Dapp")))
    }

    @Test
    fun connectKeepsThePairingKeyOutOfTheLog() {
        ShadowLog.clear()
        propose()
        // Checks that something was logged at all, so the next assertion cannot pass just because
        // the log is empty.
        assertTrue(ShadowLog.getLogs().isNotEmpty())
        assertTrue(ShadowLog.getLogs().none { symKey in it.msg })
    }

    @Test
    fun approveSendsTheGivenAccountsAndChainsToTheDapp() {
        val accounts = listOf("eip155:1:0xab", "eip155:137:0xab")
        val chains = listOf("eip155:1", "eip155:137")
        val proposal = propose()
        ParticleWalletConnect.approveSession(proposal.proposerPublicKey, "eip155", accounts, chains)
        val approved = dappReceived.single() as Sign.Model.ApprovedSession
        assertEquals(
            mapOf("eip155" to Sign.Model.Namespace.Session(chains, accounts, Eth.defaultMethods, Eth.defaultEvents)),
            approved.namespaces
        )
        // a proposal is answered once
        ParticleWalletConnect.rejectSession(proposal.proposerPublicKey)
        // The approve already removed the proposal from SignClient, so this reject finds nothing
        // pending and sends the dapp no second callback.
        assertEquals(1, dappReceived.size)
    }

    @Test
    fun rejectSendsTheReasonToTheDapp() {
        val proposal = propose()
        ParticleWalletConnect.rejectSession(proposal.proposerPublicKey, "chain not supported")
        assertEquals(Sign.Model.RejectedSession(proposal.pairingTopic, "chain not supported"), dappReceived.single())
    }

    @Test
    fun responsesAnswerThePendingRequestsInOrder() {
        val topic = session()
        request(topic, 7)
        request(topic, 8)
        // Neither call names a request id; each answers the oldest pending request on the topic,
        // so 7 gets the result and 8 the error.
        ParticleWalletConnect.sendSuccessResponse(topic, "0x5ign")
        ParticleWalletConnect.sendFailedResponse(topic, JsonRpcError(4001, "User rejected"))
        assertEquals(
            listOf(
                Sign.Model.JsonRpcResponse.JsonRpcResult(7, "0x5ign"),
                Sign.Model.JsonRpcResponse.JsonRpcError(8, 4001, "User rejected"),
            ),
            dappReceived.filterIsInstance<Sign.Model.SessionRequestResponse>().map { it.result }
        )
        assertTrue(SignClient.getPendingSessionRequests(topic).isEmpty())
    }

    @Test
    fun disconnectEndsTheSession() {
        val topic = session()
        ParticleWalletConnect.disconnect(RuntimeEnvironment.getApplication(), topic)
        assertEquals(topic, (dappReceived.last() as Sign.Model.DeletedSession).topic)
        // With the session gone, SignClient refuses new requests on its topic and publish returns
        // false.
        assertFalse(CoreClient.Relay.publish(requestOn(topic, 1)))
    }

    @Test
    fun delWCSessionStoreItemForgetsThePairing() {
        val pairingTopic = propose().pairingTopic
        ParticleWalletConnect.delWCSessionStoreItem(pairingTopic)
        // Only the pairing is dropped; a fresh proposer key on it is still refused.
        assertFalse(CoreClient.Relay.publish(Sign.Model.SessionProposal(pairingTopic, "other-key", "Dapp")))
    }

    @Test
    fun parseWCUriAndIsWCUri() {
        val uri = "wc:7f6e@2?relay-protocol=irn&symKey=$symKey"
        val link = "https://wallet.example/wc?uri=" + URLEncoder.encode(uri, "UTF-8")
        // parseWCUri URL-decodes the link's uri query parameter back to the wc: URI, and returns a
        // link without that parameter unchanged.
        assertEquals(uri, ParticleWalletConnect.parseWCUri(link))
        // isWCUri accepts both the link and the bare URI, but not an empty "wc:" or a plain web
        // URL.
        assertTrue(ParticleWalletConnect.isWCUri(link))
        assertTrue(ParticleWalletConnect.isWCUri(uri))
        assertFalse(ParticleWalletConnect.isWCUri("wc:"))
        assertEquals("https://wallet.example/", ParticleWalletConnect.parseWCUri("https://wallet.example/"))
        assertFalse(ParticleWalletConnect.isWCUri("https://wallet.example/"))
    }

    /** A proposal that the dapp sends on a newly connected pairing; it must reach the wallet. */
    private fun propose(): Sign.Model.SessionProposal {
        // A UUID without its dashes: 32 hex characters, which the pairing regex's word-character
        // topic accepts.
        val topic = UUID.randomUUID().toString().replace("-", "")
        ParticleWalletConnect.connect("wc:$topic@2?relay-protocol=irn&symKey=$symKey")
        val proposal = Sign.Model.SessionProposal(topic, "key-$topic", "Dapp")
        assertTrue(CoreClient.Relay.publish(proposal))
        return proposal
    }

    /** The topic of a session that the wallet approved. */
    private fun session(): String {
        ParticleWalletConnect.approveSession(propose().proposerPublicKey, "eip155", listOf("eip155:1:0xab"), listOf("eip155:1"))
        // The approval's topic, read from the dapp's record, is the new session topic.
        return (dappReceived.last() as Sign.Model.ApprovedSession).topic
    }

    private fun requestOn(topic: String, id: Long) =
        Sign.Model.SessionRequest(topic, Sign.Model.SessionRequest.JSONRPCRequest(id, "personal_sign", "[\"0x6869\",\"0xab\"]"))

    private fun request(topic: String, id: Long) = assertTrue(CoreClient.Relay.publish(requestOn(topic, id)))

    /** A delegate that records the first argument of each call. */
    private inline fun <reified T> recorder(received: MutableList<Any>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, args ->
            received += args[0]
            // Returning null fits the delegates' Unit methods; args[0] exists because every method
            // of both delegate interfaces takes at least one argument.
            null
        } as T
}
