// Stand-in for the WalletConnect Kotlin SDK, which can't run here: only what the parts call. The relay
// is in this process: what the dapp publishes reaches the wallet through SignClient.
package com.walletconnect.android

import android.app.Application
import com.walletconnect.android.relay.ConnectionType
import com.walletconnect.sign.client.Sign
import com.walletconnect.sign.client.SignClient

object Core {
    object Model {
        data class AppMetaData(
            val name: String,
            val description: String,
            val url: String,
            val icons: List<String>,
            val redirect: String?,
        )

        data class Error(val throwable: Throwable)
    }

    object Params {
        data class Pair(val uri: String)
    }
}

object CoreClient {
    internal var metaData: Core.Model.AppMetaData? = null
    private var relayServerUrl: String? = null

    val relay get() = Relay
    val pairing get() = Pairing

    /**
     * Only checks that the relay URL has a projectId and keeps the metadata and URL; the SDK's
     * initialize also sets up its relay client and storage.
     */
    fun initialize(
        metaData: Core.Model.AppMetaData,
        relayServerUrl: String,
        connectionType: ConnectionType,
        application: Application,
        onError: (Core.Model.Error) -> Unit,
    ) {
        if (relayServerUrl.substringAfter("projectId=", "").substringBefore('&').isBlank()) {
            return onError(Core.Model.Error(IllegalArgumentException("no projectId in $relayServerUrl")))
        }
        this.metaData = metaData
        this.relayServerUrl = relayServerUrl
    }

    object Relay {
        private var isConnected = false

        /**
         * Only sets a flag that publish checks; the SDK's connect opens the socket to the relay
         * server.
         */
        fun connect(onError: (Core.Model.Error) -> Unit) {
            if (relayServerUrl == null) {
                return onError(Core.Model.Error(IllegalStateException("CoreClient is not initialized")))
            }
            isConnected = true
        }

        /**
         * The dapp's side of the relay: the dapp publishes a session proposal on a paired topic, a
         * session request on a session topic, or a delete. True when it reached the wallet.
         */
        fun publish(message: Sign.Model): Boolean = isConnected && SignClient.receive(message)
    }

    object Pairing {
        /** The symmetric key of each kept pairing, by topic. */
        internal val symKeys = mutableMapOf<String, String>()

        fun pair(pair: Core.Params.Pair, onSuccess: (Core.Params.Pair) -> Unit, onError: (Core.Model.Error) -> Unit) {
            val match = Regex("wc:(\\w+)@2\\?(.+)").matchEntire(pair.uri)
            val params = match?.groupValues?.get(2)?.split('&')?.associate { it.substringBefore('=') to it.substringAfter('=', "") }
            val symKey = params?.get("symKey")
            if (params?.get("relay-protocol").isNullOrBlank() || symKey.isNullOrBlank()) {
                return onError(Core.Model.Error(IllegalArgumentException("malformed pairing URI")))
            }
            symKeys[match!!.groupValues[1]] = symKey
            onSuccess(pair)
        }

        fun disconnect(topic: String, onError: (Core.Model.Error) -> Unit) {
            if (symKeys.remove(topic) == null) {
                onError(Core.Model.Error(IllegalArgumentException("no pairing $topic")))
            }
        }
    }
}
