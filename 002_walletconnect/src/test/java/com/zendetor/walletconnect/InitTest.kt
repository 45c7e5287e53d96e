package com.zendetor.walletconnect

import com.zendetor.base.ParticleNetwork
import com.zendetor.base.model.DAppMetadata
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InitTest {
    @Test
    fun initWithTheWalletConnectProjectIdSucceeds() {
        ParticleNetwork.init("project-id", "client-key", "wc-project-id")
        ParticleWalletConnect.init(
            RuntimeEnvironment.getApplication(),
            DAppMetadata("wc-project-id", "Wallet", "A test wallet", "https://wallet.example", "https://wallet.example/icon.png")
        )
        assertTrue(ParticleWalletConnect.isWalletConnectInitSuccess)
    }
}
