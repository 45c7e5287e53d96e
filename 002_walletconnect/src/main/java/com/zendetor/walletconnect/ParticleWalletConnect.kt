/*
 * Wraps the WalletConnect Core and Sign clients in one process-wide object so the app can act as a
 * wallet. init sets up the relay and the Sign client once. connect pairs with a dapp from a wc
 * URI, and the approve, reject, respond and disconnect calls answer what the dapp sends. init has
 * to run before the other calls, since they all go through CoreClient and SignClient. Two flags
 * hold the shared state: one blocks repeated init, the other records whether Sign initialisation
 * succeeded. Errors reported through the clients' callbacks are only logged and are not passed
 * back to the caller.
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

import com.blankj.utilcode.util.LogUtils

import timber.log.Timber

@SuppressLint("StaticFieldLeak")
@Keep
object ParticleWalletConnect {

    /**
     * Only the Sign init success callback sets this to true, and its error callback clears it, so
     * it stays false until one of those callbacks runs.
     */
    private var walletConnectInitSuccess: Boolean = false

    val isWalletConnectInitSuccess: Boolean
        get() = walletConnectInitSuccess

    /**
     * Set before any setup work starts, so a second init call returns at once even if the first
     * one failed.
     */
    private var isInit: Boolean = false

    fun init(application: Application, dAppData: DAppMetadata) {
        if (isInit) {
            return
        }
        isInit = true

        walletConnectInitSuccess = false

        val serverUri = "wss://${Constants.WALLET_CONNECT_PROD_RELAY_URL}?projectId=${ParticleNetwork.getWalletConnectProjectId()}"

        // With the MANUAL connection type the relay socket is not opened on its own, which is why
        // Relay.connect follows.
        CoreClient.initialize(
            metaData = Core.Model.AppMetaData(
                name = dAppData.name,
                description = dAppData.description,
                url = dAppData.url,
                icons = listOf(dAppData.icon),
                redirect = dAppData.redirect,
            ),
            connectionType = ConnectionType.MANUAL,
            relayServerUrl = serverUri,
            application = application,
            onError = ::onCoreInitError
        )
        CoreClient.Relay.connect(::onRelayError)

        // The Sign client is built on the CoreClient set up above, so this step must come after
        // CoreClient.initialize.
        val initParams = Sign.Params.Init(core = CoreClient)
        SignClient.initialize(initParams, {
            walletConnectInitSuccess = true
            Log.e("ParticleConnect", "initialize success")
        }, ::onSignInitError)

        // Installs ParticleWalletDelegate as the default; a later setWalletDelegate call replaces
        // it.
        SignClient.setWalletDelegate(ParticleWalletDelegate)
    }

    fun setDappDelegate(delegate: SignClient.DappDelegate) {
        SignClient.setDappDelegate(delegate)
    }

    fun setWalletDelegate(delegate: SignClient.WalletDelegate) {
        SignClient.setWalletDelegate(delegate)
    }

    fun disconnect(context: Context, topic: String) {
        SignClient.disconnect(Sign.Params.Disconnect(topic), onError = ::onDisconnectError)
    }

    /**
     * Connect to dapp if you are {W} wallet
     */
    fun connect(uri: String) {
        // the query part carries the symmetric key, so it is kept out of the log
        LogUtils.d("connect:${uri.substringBefore('?')}")

        val pairingParams = Core.Params.Pair(uri)
        CoreClient.Pairing.pair(pairingParams, ::onPairingSent, ::onPairingError)
    }

    fun approveSession(
        proposerPublicKey: String,
        namespace: String,
        accounts: List<String>,
        chains: List<String>,
        methods: List<String> = Eth.defaultMethods,
        events: List<String> = Eth.defaultEvents,
    ) {
        // The map holds a single namespace. For example, namespace "eip155" with chains
        // ["eip155:1"] approves a session that covers only that namespace.
        val namespaces: Map<String, Sign.Model.Namespace.Session> = mapOf(
            namespace to Sign.Model.Namespace.Session(
                accounts = accounts,
                chains = chains,
                methods = methods,
                events = events,
            )
        )

        val approveParams = Sign.Params.Approve(
            proposerPublicKey = proposerPublicKey,
            namespaces = namespaces
        )
        SignClient.approveSession(approveParams, onError = ::onApproveSessionError)
    }

    /**
     * The result is sent as its toString(), so callers that need JSON must pass an already
     * serialised string.
     */
    fun <T> sendSuccessResponse(topic: String, result: T) {
        LogUtils.d("sendSuccessResponse")
        respond(topic) { Sign.Model.JsonRpcResponse.JsonRpcResult(it, result.toString()) }
    }

    fun sendFailedResponse(topic: String, error: JsonRpcError) {
        respond(topic) { Sign.Model.JsonRpcResponse.JsonRpcError(it, error.code, error.message) }
    }

    fun rejectSession(proposerPublicKey: String, rejectionReason: String = "rejected") {
        val rejectParams = Sign.Params.Reject(
            proposerPublicKey = proposerPublicKey,
            reason = rejectionReason
        )
        SignClient.rejectSession(rejectParams, onError = ::onRejectSessionError)
    }

    fun delWCSessionStoreItem(topic: String) {
        // Drops the pairing for this topic; failures go to the same logger used by connect.
        CoreClient.Pairing.disconnect(topic, ::onPairingError)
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
        val uri = parseWCUri(url)
        if (uri.startsWith("wc:")) {
            val matchUri = Uri.parse(uri.replace("wc:", "wc://"))
            return !(matchUri.userInfo.isNullOrBlank() || matchUri.host.isNullOrBlank())
        }
        return false
    }

    /**
     * Answers the request that the dapp has waited on longest in that session.
     */
    private fun respond(topic: String, response: (Long) -> Sign.Model.JsonRpcResponse) {
        // If the topic has no pending request, this logs and returns without sending anything.
        // Otherwise the first request's id is given to the builder, so the reply is matched to
        // that request.
        val request = SignClient.getPendingSessionRequests(topic).firstOrNull() ?: return LogUtils.e("no pending request in $topic")
        SignClient.respond(Sign.Params.Response(topic, response(request.request.id)), onError = ::onRespondError)
    }

    private fun onCoreInitError(error: Core.Model.Error) {
        Log.e("ParticleConnect", error.throwable.stackTraceToString())
    }

    private fun onRelayError(error: Core.Model.Error) {
        Timber.e(error.throwable)
    }

    private fun onSignInitError(error: Sign.Model.Error) {
        // Clearing the flag makes isWalletConnectInitSuccess report the failure.
        walletConnectInitSuccess = false
        Log.e("ParticleConnect", error.throwable.stackTraceToString())
    }

    private fun onPairingSent(pair: Core.Params.Pair) {
        // Logs only the part before '?', the same as connect does.
        LogUtils.d("connect:${pair.uri.substringBefore('?')}")
    }

    private fun onPairingError(error: Core.Model.Error) {
        LogUtils.e(error.throwable.stackTraceToString())
    }

    private fun onApproveSessionError(error: Sign.Model.Error) {
        LogUtils.e(error.throwable.stackTraceToString())
    }

    private fun onRejectSessionError(error: Sign.Model.Error) {
        LogUtils.e(error.throwable.stackTraceToString())
    }

    private fun onRespondError(error: Sign.Model.Error) {
        LogUtils.e(error.throwable.stackTraceToString())
    }

    private fun onDisconnectError(error: Sign.Model.Error) {
        LogUtils.e(error.throwable.stackTraceToString())
    }
}
