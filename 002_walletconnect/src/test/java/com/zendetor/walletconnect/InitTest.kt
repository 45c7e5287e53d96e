/*
 * Calls WalletConnectTest's setup directly, outside its @Before, and expects this part's
 * isWalletConnectInitSuccess property to be true afterwards.
 */
package com.zendetor.walletconnect

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitTest {
    @Test
    fun initWithTheWalletConnectProjectIdSucceeds() {
        WalletConnectTest().setUp() // ParticleNetwork.init, then ParticleWalletConnect.init
        assertTrue(ParticleWalletConnect.isWalletConnectInitSuccess)
    }
}
