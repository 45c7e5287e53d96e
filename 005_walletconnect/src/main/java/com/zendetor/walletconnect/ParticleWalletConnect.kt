/*
 * Wraps the WalletConnect Core and Sign clients in one process-wide singleton that pairs with
 * dapps, approves or rejects their session proposals and answers their JSON-RPC requests. The init
 * method must run before any other call, because every other method goes straight to CoreClient or
 * SignClient. Results arrive through SignClient callbacks and the registered delegates, not
 * through return values. Most failures are only logged, so callers learn of them through the
 * delegates or the readiness flag.
 */
package com.zendetor.walletconnect

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.annotation.Keep

import com.zendetor.base.ParticleNetwork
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

import com.blankj.utilcode.util.LogUtils

@SuppressLint("StaticFieldLeak")
@Keep
object ParticleWalletConnect {
    /**
     * Set once the first init starts. Later init calls do nothing, even after a failed
     * initialization.
     */
    private var isInit: Boolean = false
    /**
     * Becomes true only in SignClient's success callback. Because that callback is asynchronous,
     * it can still read false just after init returns.
     */
    internal var walletConnectInitSuccess: Boolean = false

    fun isWalletConnectInitSuccess() : Boolean{
        return walletConnectInitSuccess
    }

    fun init(application: Application, dAppData: DAppMetadata) {
        if (!isInit) {
            // Clears any earlier result before the asynchronous callbacks below set it again.
            walletConnectInitSuccess = false
            isInit = true
            val relayServerUrl = "wss://${Constants.WALLET_CONNECT_PROD_RELAY_URL}?projectId=${ParticleNetwork.getWalletConnectProjectId()}"
            // With MANUAL the relay socket does not open on its own, so the explicit relay.connect
            // call below is required.
            val connectionType: ConnectionType = ConnectionType.MANUAL

            val appMetaData = Core.Model.AppMetaData(
                name = dAppData.name,
                description = dAppData.description,
                url = dAppData.url,
                icons = listOf(dAppData.icon),
                redirect = dAppData.redirect
            )

            // CoreClient must be initialized before SignClient, because Sign.Params.Init takes
            // CoreClient as its core.
            CoreClient.initialize(
                metaData = appMetaData,
                relayServerUrl = relayServerUrl,
                connectionType = connectionType,
                application = application,
                onError = { error ->
                    LogUtils.e(error.throwable.stackTraceToString())
                }
            )

            CoreClient.relay.connect { error ->
                LogUtils.e(error)
            }

            val init = Sign.Params.Init(core = CoreClient)

            SignClient.initialize(init, onSuccess = {
                walletConnectInitSuccess = true
                Log.e("ParticleConnect", "initialize success")
            },
                onError = {
                    walletConnectInitSuccess = false
                    Log.e("ParticleConnect", it.throwable.stackTraceToString())
                })

            // Installs the default wallet delegate right away. A later setWalletDelegate call
            // replaces it.
            SignClient.setWalletDelegate(ParticleWalletDelegate)
        }
    }

    fun setDappDelegate(delegate: SignInterface.DappDelegate) {
        SignClient.setDappDelegate(delegate)
    }

    fun setWalletDelegate(delegate: SignInterface.WalletDelegate) {
        SignClient.setWalletDelegate(delegate)
    }

    fun disconnect(context: Context, topic: String) {
        SignClient.disconnect(Sign.Params.Disconnect(topic), onError = {
            LogUtils.e(it.throwable.stackTraceToString())
        })
    }

    fun connect(uri: String) {
        // The pairing URI carries the symmetric key, so it is not logged
        LogUtils.d("connect")
        val pair = Core.Params.Pair(uri)
        CoreClient.pairing.pair(pair,
            onSuccess = {
                LogUtils.d("connect")
            },
            onError = {
                LogUtils.e(it.throwable.stackTraceToString())
            })
    }

    fun approveSession(
        proposerPublicKey: String,
        namespace: String,
        accounts: List<String>,
        chains: List<String>,
        methods: List<String> = Eth.defaultMethods,
        events: List<String> = Eth.defaultEvents
    ) {
        // Approves exactly one namespace. For example, namespace "eip155" with chains ["eip155:1"]
        // and accounts in the "eip155:1:<address>" form. Methods and events fall back to the Eth
        // defaults.
        val namespaces = mapOf(
            namespace to Sign.Model.Namespace.Session(
                chains = chains,
                accounts = accounts,
                methods = methods,
                events = events
            )
        )
        val approveProposal = Sign.Params.Approve(
            proposerPublicKey = proposerPublicKey,
            namespaces = namespaces
        )
        SignClient.approveSession(approveProposal, onError = {
            LogUtils.e(it.throwable.stackTraceToString())
        })
    }

    fun  <T>sendSuccessResponse(
        topic: String,
        result: T
    ) {
        LogUtils.d("sendSuccessResponse")
        // The result is sent as its toString() text, so a null result goes out as the string
        // "null".
        respond(topic) { Sign.Model.JsonRpcResponse.JsonRpcResult(it, result.toString()) }
    }

    fun sendFailedResponse(
        topic: String,
        error: JsonRpcError
    ) {
        respond(topic) { Sign.Model.JsonRpcResponse.JsonRpcError(it, error.code, error.message) }
    }

    fun rejectSession(proposerPublicKey: String, rejectionReason: String = "rejected") {
        val params = Sign.Params.Reject(
            proposerPublicKey = proposerPublicKey,
            reason = rejectionReason
        )
        SignClient.rejectSession(params, onError = { error ->
            LogUtils.e(error.throwable.stackTraceToString())
        })
    }

    /**
     * Removes the pairing for this topic through CoreClient, whereas disconnect ends a Sign
     * session.
     */
    fun delWCSessionStoreItem(topic: String) {
        CoreClient.pairing.disconnect(topic, onError = {
            LogUtils.e(it.throwable.stackTraceToString())
        })
    }

    fun parseWCUri(url: String): String {
        // An https link returns the decoded value of its "uri" query parameter, or the link itself
        // if that parameter is missing. Any other string is returned unchanged.
        if (url.startsWith("https://")) {
            return Uri.parse(url).getQueryParameter("uri") ?: url
        }
        return url
    }

    fun isWCUri(url: String): Boolean {
        parseWCUri(url).let {
            if (it.startsWith("wc:")) {
                it.replace("wc:", "wc://").let { uriString ->
                    val uri = Uri.parse(uriString)
                    val topic = uri.userInfo
                    val version = uri.host
                    if (topic.isNullOrBlank() || version.isNullOrBlank()) {
                        return false
                    }
                    return true
                }
            } else {
                return false
            }
        }
    }

    /**
     * Answers the request that the dapp has waited on longest in that session.
     */
    private fun respond(topic: String, response: (Long) -> Sign.Model.JsonRpcResponse) {
        // Without a pending request, only an error is logged and no response is sent.
        val request = SignClient.getPendingSessionRequests(topic).firstOrNull() ?: return LogUtils.e("no pending request in $topic")
        SignClient.respond(Sign.Params.Response(topic, response(request.request.id)), onError = {
            LogUtils.e(it.throwable.stackTraceToString())
        })
    }

}
