/*
 * Wraps the WalletConnect Core and Sign clients in one process-wide object so the app can pair
 * with dapps, approve or reject their session proposals, and answer their requests. init must run
 * before the other calls. It builds the relay URL from the project id, initializes CoreClient,
 * opens the relay, initializes SignClient on that core and installs ParticleWalletDelegate, which
 * passes wallet events on to the app. Pairing starts from a wc: URI, which parseWCUri can pull out
 * of an https link. Proposals are then settled by proposer public key, and requests are answered
 * per topic through respond.
 */
package com.zendetor.walletconnect

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.annotation.Keep
import com.blankj.utilcode.util.LogUtils
import com.zendetor.base.model.DAppMetadata
import com.zendetor.base.model.Eth
import com.zendetor.base.utils.Constants
import com.zendetor.walletconnect.domain.ParticleWalletDelegate
import com.zendetor.walletconnect.jsonrpc.JsonRpcError
import com.walletconnect.android.Core
import com.walletconnect.android.CoreClient
import com.walletconnect.android.relay.ConnectionType
import com.walletconnect.sign.client.Sign
import com.walletconnect.sign.client.SignClient
import com.walletconnect.sign.client.SignInterface

@SuppressLint("StaticFieldLeak")
@Keep
object ParticleWalletConnect {

    /**
     * Set before any client call, so a second init call does nothing, even if the first one
     * reported an error through its callbacks.
     */
    private var isInit = false

    fun init(application: Application, dAppData: DAppMetadata) {
        if (!isInit) {
            isInit = true
            val relayUrl =
                "wss://${Constants.WALLET_CONNECT_PROD_RELAY_URL}?projectId=${dAppData.walletConnectProjectId}"

            // With ConnectionType.MANUAL the relay socket is not opened here; the explicit
            // Relay.connect call below opens it.
            CoreClient.initialize(
                relayServerUrl = relayUrl,
                connectionType = ConnectionType.MANUAL,
                application = application,
                metaData = Core.Model.AppMetaData(
                    name = dAppData.name,
                    description = dAppData.description,
                    url = dAppData.url,
                    icons = listOf(dAppData.icon),
                    redirect = dAppData.redirect
                ),
                onError = {
                },
            )

            CoreClient.Relay.connect(
                onError = {
                    //Called when error occurs while connecting to the relay server
                },
            )
            // SignClient is built on the CoreClient initialized above, so this step must come
            // after CoreClient.initialize.
            val initParams = Sign.Params.Init(core = CoreClient)
            SignClient.initialize(initParams,
                onSuccess = {
                    //Called when SignClient is initialized successfully
                },
                onError = {
                    //Called when error occurs while initializing SignClient
                })

            // Routes Sign wallet events into ParticleWalletDelegate's shared flow;
            // setWalletDelegate passes any other delegate to the same SignClient setter.
            SignClient.setWalletDelegate(ParticleWalletDelegate)
        }
    }

    fun setDappDelegate(delegate: SignInterface.DappDelegate) {
        SignClient.setDappDelegate(delegate)
    }

    fun setWalletDelegate(delegate: SignInterface.WalletDelegate) {
        SignClient.setWalletDelegate(delegate)
    }

    /**
     * Ends the Sign session for this topic; the pairing itself is dropped separately by
     * delWCSessionStoreItem.
     */
    fun disconnect(context: Context, topic: String) {
        SignClient.disconnect(Sign.Params.Disconnect(topic), onError = {
        })
    }

    fun connect(uri: String) {
        // the query part carries the symmetric key, so it is kept out of the log
        LogUtils.d("connect:${uri.substringBefore('?')}")
        // The full URI, key included, goes to pair; only the logging strips the query.
        CoreClient.Pairing.pair(Core.Params.Pair(uri),
            onSuccess = { settledPairing ->
                LogUtils.d("connect:${settledPairing.uri.substringBefore('?')}")
            },
            onError = {
                LogUtils.e(it.throwable.stackTraceToString())
            })
    }

    /**
     * Approves under a single namespace key. For example, namespace "eip155", chains ["eip155:1"]
     * and accounts ["eip155:1:0xab…"] give the map {"eip155" → Session(chains, accounts, methods,
     * events)}, with methods and events defaulting to Eth's lists.
     */
    fun approveSession(
        proposerPublicKey: String,
        namespace: String,
        accounts: List<String>,
        chains: List<String>,
        methods: List<String> = Eth.defaultMethods,
        events: List<String> = Eth.defaultEvents
    ) {
        val namespaces: MutableMap<String, Sign.Model.Namespace.Session> = mutableMapOf()
        namespaces[namespace] =
            Sign.Model.Namespace.Session(chains, accounts, methods, events)
        SignClient.approveSession(
            Sign.Params.Approve(
                proposerPublicKey, namespaces
            ), onError = {
                LogUtils.e(it.throwable.stackTraceToString())
            }
        )
    }

    /**
     * The result is sent as result.toString(), so a String goes verbatim and any other type goes
     * as its toString text; nothing is sent if the topic has no pending request.
     */
    fun <T> sendSuccessResponse(topic: String, result: T) {
        LogUtils.d("sendSuccessResponse")
        respond(topic) { Sign.Model.JsonRpcResponse.JsonRpcResult(it, result.toString()) }
    }

    /**
     * Copies the code and message of the given error into a JSON-RPC error for the same pending
     * request that respond picks.
     */
    fun sendFailedResponse(topic: String, error: JsonRpcError) {
        respond(topic) { Sign.Model.JsonRpcResponse.JsonRpcError(it, error.code, error.message) }
    }

    /**
     * When the caller gives no reason, "rejected" is sent.
     */
    fun rejectSession(proposerPublicKey: String, rejectionReason: String = "rejected") {
        SignClient.rejectSession(
            Sign.Params.Reject(
                proposerPublicKey, rejectionReason
            ), onError = {
            })
    }

    /**
     * Disconnects the Core pairing with this topic, unlike disconnect, which ends a Sign session.
     */
    fun delWCSessionStoreItem(topic: String) {
        CoreClient.Pairing.disconnect(topic, onError = {
        })
    }

    fun parseWCUri(url: String): String {
        return if (url.startsWith("https://")) {
            // extract uri from query parameters
            val uri = Uri.parse(url)
            uri.getQueryParameter("uri") ?: url
        } else {
            url
        }
    }

    fun isWCUri(url: String): Boolean {
        val uri = parseWCUri(url)
        if (uri.startsWith("wc:")) {
            // Adding "//" makes Uri parse the text before '@' as userInfo and the text after it as
            // host. "wc:abc@2?relay-protocol=irn" yields userInfo "abc" and host "2", so it
            // passes; "wc:abc" has no userInfo and fails.
            val uriString = uri.replace("wc:", "wc://")
            val uri = Uri.parse(uriString)
            if (uri.userInfo.isNullOrBlank() || uri.host.isNullOrBlank()) {
                return false
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Answers the request that the dapp has waited on longest in that session.
     */
    private fun respond(topic: String, response: (Long) -> Sign.Model.JsonRpcResponse) {
        // Returns without sending when the topic has no pending request.
        val request = SignClient.getPendingSessionRequests(topic).firstOrNull() ?: return
        SignClient.respond(Sign.Params.Response(topic, response(request.request.id)), onError = {
        })
    }

}
