/*
 * Calls ParticleWalletDelegate's callbacks directly, with no relay involved, and expects each one
 * to emit its exact model on walletEvents; clearCache must then leave the replay cache empty.
 */
package com.zendetor.walletconnect.domain

import com.walletconnect.sign.client.Sign
import com.zendetor.walletconnect.walletEvents
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * This part's ParticleWalletDelegate, as the SDK calls it. Compiled into every part that holds one.
 */
@RunWith(RobolectricTestRunner::class)
class WalletDelegateTest {
    /**
     * One session model serves both the settle and the update event; they are matched by equality
     * only.
     */
    private val session = Sign.Model.Session("session-topic", emptyMap())

    @Test
    fun forwardsEachEventToWcEventModels() = runBlocking {
        val proposal = Sign.Model.SessionProposal("pairing-topic", "dapp-key", "Dapp")
        val request = Sign.Model.SessionRequest("session-topic", Sign.Model.SessionRequest.JSONRPCRequest(1, "eth_sign", "[]"))
        // Pairs each expected model with the callback call that should emit it.
        val events = listOf<Pair<Sign.Model, () -> Unit>>(
            proposal to { ParticleWalletDelegate.onSessionProposal(proposal, Sign.Model.VerifyContext) },
            request to { ParticleWalletDelegate.onSessionRequest(request, Sign.Model.VerifyContext) },
            Sign.Model.DeletedSession("session-topic", "bye").let { it to { ParticleWalletDelegate.onSessionDelete(it) } },
            Sign.Model.SettledSessionResponse(session).let { it to { ParticleWalletDelegate.onSessionSettleResponse(it) } },
            Sign.Model.SessionUpdateResponse(session).let { it to { ParticleWalletDelegate.onSessionUpdateResponse(it) } },
        )
        for ((event, call) in events) {
            call()
            // first with a predicate passes over events still replayed from earlier steps and
            // waits up to five seconds for this one.
            assertEquals(event, withTimeout(5_000) { walletEvents.first { it == event } })
        }
    }

    @Test
    fun clearCacheDropsTheReplayedEvent() = runBlocking {
        val settled = Sign.Model.SettledSessionResponse(session)
        ParticleWalletDelegate.onSessionSettleResponse(settled)
        // Waits until the event has arrived before clearing, so the check sees the cache after the
        // emission.
        withTimeout(5_000) { walletEvents.first { it == settled } }
        ParticleWalletDelegate.clearCache()
        assertTrue(walletEvents.replayCache.isEmpty())
    }
}
