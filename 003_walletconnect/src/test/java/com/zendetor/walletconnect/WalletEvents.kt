package com.zendetor.walletconnect

import com.zendetor.walletconnect.domain.ParticleWalletDelegate

/** This part's wcEventModels, as the shared tests read it. */
internal val walletEvents get() = ParticleWalletDelegate.getWcEventModels()
