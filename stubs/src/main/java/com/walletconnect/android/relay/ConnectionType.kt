// Stand-in for the WalletConnect Kotlin SDK, which can't run here: only what the parts call.
package com.walletconnect.android.relay

/**
 * Only MANUAL here; the SDK's enum also has AUTOMATIC.
 */
enum class ConnectionType { MANUAL }
