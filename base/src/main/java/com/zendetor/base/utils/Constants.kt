/*
 * Holds a single compile-time constant naming the WalletConnect relay host.
 */
package com.zendetor.base.utils

object Constants {
    /** The WalletConnect relay host, without scheme. */
    const val WALLET_CONNECT_PROD_RELAY_URL = "relay.walletconnect.com"
}
