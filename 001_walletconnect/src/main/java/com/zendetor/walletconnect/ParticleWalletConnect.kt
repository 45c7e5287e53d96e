/*
 * Wraps the WalletConnect Core and Sign clients in one singleton for the wallet side of a
 * connection. init sets up the core client, the relay socket and the sign client, and registers
 * ParticleWalletDelegate as the wallet delegate. The other calls pair from a wc: URI, approve or
 * reject the session proposal, answer session requests through respond, and end sessions or
 * pairings by topic. Every call goes to the global CoreClient and SignClient, so init must run
 * first. SDK failures are only logged, never passed back to the caller.
 */
package com.zendetor.walletconnect

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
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
import timber.log.Timber

@SuppressLint("StaticFieldLeak")
@Keep
object ParticleWalletConnect {

    /**
     * Once true, later init calls return without touching the SDK.
     */
    private var isInit = false

    fun init(application: Application, dAppData: DAppMetadata) {
        if (!isInit) {
            isInit = true
            // Secure websocket to the relay host from Constants, with the dapp's WalletConnect
            // project id as a query parameter.
            val relayUrl =
                "wss://${Constants.WALLET_CONNECT_PROD_RELAY_URL}?projectId=${dAppData.walletConnectProjectId}"

            // With the MANUAL connection type the core client does not open the relay socket
            // itself, which is why relay.connect follows.
            CoreClient.initialize(
                application = application,
                connectionType = ConnectionType.MANUAL,
                relayServerUrl = relayUrl,
                metaData = Core.Model.AppMetaData(
                    name = dAppData.name,
                    description = dAppData.description,
                    url = dAppData.url,
                    icons = listOf(dAppData.icon),
                    redirect = dAppData.redirect,
                ),
                onError = {
                    Log.e("ParticleConnect", it.throwable.stackTraceToString())
                }
            )

            CoreClient.relay.connect {
                Timber.e(it.throwable)
            }

            // Built on the core client initialized above, so it has to come after
            // CoreClient.initialize.
            SignClient.initialize(
                init = Sign.Params.Init(CoreClient),
                onSuccess = {},
                onError = {
                    Log.e("ParticleConnect", it.throwable.stackTraceToString())
                }
            )

            // Default wallet delegate; a later setWalletDelegate call swaps it for another.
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
     * Ends the session with this topic; failures are only logged.
     */
    fun disconnect(context: Context, topic: String) {
        SignClient.disconnect(Sign.Params.Disconnect(topic), onError = {
            LogUtils.e(it.throwable.stackTraceToString())
        })
    }

    /**
     * Pairs with a dapp from its wc: URI; the session proposal then arrives through the registered
     * wallet delegate.
     */
    fun connect(uri: String) {
        // the query part carries the symmetric key, so it is kept out of the log
        LogUtils.d("connect:${uri.substringBefore('?')}")
        val params = Core.Params.Pair(uri)
        CoreClient.Pairing.pair(params, {
            // Logs the paired URI with its query cut off, as above.
            LogUtils.d("connect:${it.uri.substringBefore('?')}")
        }, {
            LogUtils.e(it.throwable.stackTraceToString())
        })
    }

    fun approveSession(
        proposerPublicKey: String,
        namespace: String,
        accounts: List<String>,
        chains: List<String>,
        methods: List<String> = Eth.defaultMethods,
        events: List<String> = Eth.defaultEvents,
    ) {
        // Builds a single-namespace session, e.g. namespace "eip155" with chains ["eip155:1"] and
        // accounts ["eip155:1:0xabc"]; methods and events default to the Eth lists.
        val namespaces = mapOf(namespace to Sign.Model.Namespace.Session(
            chains = chains,
            accounts = accounts,
            methods = methods,
            events = events,
        ))
        val approve = Sign.Params.Approve(
            proposerPublicKey = proposerPublicKey,
            namespaces = namespaces,
        )
        SignClient.approveSession(approve, onError = {
            LogUtils.e(it.throwable.stackTraceToString())
        })
    }

    fun <T> sendSuccessResponse(
        topic: String,
        result: T,
    ) {
        LogUtils.d("sendSuccessResponse")
        // The result is sent as its toString() text, so non-String results go as their string
        // form.
        respond(topic) { Sign.Model.JsonRpcResponse.JsonRpcResult(it, result.toString()) }
    }

    fun sendFailedResponse(
        topic: String,
        error: JsonRpcError,
    ) {
        respond(topic) { Sign.Model.JsonRpcResponse.JsonRpcError(it, error.code, error.message) }
    }

    /**
     * proposerPublicKey identifies the proposal to refuse; the reason is sent to the dapp.
     */
    fun rejectSession(proposerPublicKey: String, rejectionReason: String = "rejected") {
        val reject = Sign.Params.Reject(
            proposerPublicKey = proposerPublicKey,
            reason = rejectionReason,
        )
        SignClient.rejectSession(reject, onError = {
            LogUtils.e(it.throwable.stackTraceToString())
        })
    }

    fun delWCSessionStoreItem(topic: String) {
        // Disconnects a pairing rather than a session, so the topic must be a pairing topic.
        CoreClient.Pairing.disconnect(topic) {
            LogUtils.e(it.throwable.stackTraceToString())
        }
    }

    fun parseWCUri(url: String): String {
        return if (url.startsWith("https://")) {
            val uri = Uri.parse(url)
            uri.getQueryParameter("uri") ?: url
        } else {
            url
        }
    }

    fun isWCUri(url: String): Boolean {
        val wcUri = parseWCUri(url)
        return if (wcUri.startsWith("wc:")) {
            val uri = Uri.parse(wcUri.replace("wc:", "wc://"))

            val topic = uri.userInfo
            val version = uri.host

            !topic.isNullOrBlank() && !version.isNullOrBlank()
        } else {
            false
        }
    }

    /**
     * Answers the request that the dapp has waited on longest in that session.
     */
    private fun respond(topic: String, response: (Long) -> Sign.Model.JsonRpcResponse) {
        // Takes the first pending request; when none is pending it logs and returns without
        // sending anything.
        val request = SignClient.getPendingSessionRequests(topic).firstOrNull() ?: return LogUtils.e("no pending request in $topic")
        SignClient.respond(Sign.Params.Response(topic, response(request.request.id)), onError = {
            LogUtils.e(it.throwable.stackTraceToString())
        })
    }

}
