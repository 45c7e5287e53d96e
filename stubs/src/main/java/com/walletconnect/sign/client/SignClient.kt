// Stand-in for the WalletConnect Kotlin SDK, which can't run here: only what the parts call. It keeps
// pending proposals, sessions and pending requests in this process, answers through the callbacks it
// is given, and hands the wallet's approvals, rejections, responses and deletes to the dapp delegate.
package com.walletconnect.sign.client

import com.walletconnect.android.CoreClient
import java.util.UUID

object Sign {
    sealed class Model {
        data class Error(val throwable: Throwable) : Model()
        /**
         * An object without fields here; the SDK's VerifyContext is a data class with the
         * request's origin and validation result.
         */
        object VerifyContext : Model()
        data class ConnectionState(val isAvailable: Boolean) : Model()

        object Namespace {
            data class Session(
                val chains: List<String>,
                val accounts: List<String>,
                val methods: List<String>,
                val events: List<String>,
            )
        }

        /**
         * Three fields here; the SDK's proposal also carries the dapp's description, URL, icons
         * and requested namespaces.
         */
        data class SessionProposal(val pairingTopic: String, val proposerPublicKey: String, val name: String) : Model()

        data class SessionRequest(val topic: String, val request: JSONRPCRequest) : Model() {
            data class JSONRPCRequest(val id: Long, val method: String, val params: String)
        }

        data class DeletedSession(val topic: String, val reason: String) : Model()
        data class Session(val topic: String, val namespaces: Map<String, Namespace.Session>) : Model()
        data class SettledSessionResponse(val session: Session) : Model()
        data class SessionUpdateResponse(val session: Session) : Model()
        data class ApprovedSession(val topic: String, val namespaces: Map<String, Namespace.Session>) : Model()
        data class RejectedSession(val topic: String, val reason: String) : Model()
        data class SessionRequestResponse(val topic: String, val method: String, val result: JsonRpcResponse) : Model()

        sealed class JsonRpcResponse : Model() {
            abstract val id: Long

            data class JsonRpcResult(override val id: Long, val result: String) : JsonRpcResponse()
            data class JsonRpcError(override val id: Long, val code: Int, val message: String) : JsonRpcResponse()
        }
    }

    object Params {
        data class Init(val core: CoreClient)
        data class Approve(val proposerPublicKey: String, val namespaces: Map<String, Model.Namespace.Session>)
        data class Reject(val proposerPublicKey: String, val reason: String)
        data class Response(val sessionTopic: String, val jsonRpcResponse: Model.JsonRpcResponse)
        data class Disconnect(val sessionTopic: String)
    }
}

interface SignInterface {
    interface WalletDelegate {
        fun onSessionProposal(sessionProposal: Sign.Model.SessionProposal, verifyContext: Sign.Model.VerifyContext)
        fun onSessionRequest(sessionRequest: Sign.Model.SessionRequest, verifyContext: Sign.Model.VerifyContext)
        fun onSessionDelete(deletedSession: Sign.Model.DeletedSession)
        fun onSessionExtend(session: Sign.Model.Session)
        fun onSessionSettleResponse(settleSessionResponse: Sign.Model.SettledSessionResponse)
        fun onSessionUpdateResponse(sessionUpdateResponse: Sign.Model.SessionUpdateResponse)
        fun onConnectionStateChange(state: Sign.Model.ConnectionState)
        fun onError(error: Sign.Model.Error)
    }

    interface DappDelegate {
        fun onSessionApproved(approvedSession: Sign.Model.ApprovedSession)
        fun onSessionRejected(rejectedSession: Sign.Model.RejectedSession)
        fun onSessionRequestResponse(response: Sign.Model.SessionRequestResponse)
        fun onSessionDelete(deletedSession: Sign.Model.DeletedSession)
    }
}

object SignClient : SignInterface {
    interface WalletDelegate : SignInterface.WalletDelegate
    interface DappDelegate : SignInterface.DappDelegate

    private var walletDelegate: SignInterface.WalletDelegate? = null
    private var dappDelegate: SignInterface.DappDelegate? = null
    private val proposals = mutableMapOf<String, Sign.Model.SessionProposal>()
    private val sessions = mutableMapOf<String, Sign.Model.Session>()
    private val requests = mutableListOf<Sign.Model.SessionRequest>()

    fun initialize(init: Sign.Params.Init, onSuccess: () -> Unit, onError: (Sign.Model.Error) -> Unit) {
        if (CoreClient.metaData == null) {
            return onError(Sign.Model.Error(IllegalStateException("CoreClient is not initialized")))
        }
        onSuccess()
    }

    fun setWalletDelegate(delegate: SignInterface.WalletDelegate) {
        walletDelegate = delegate
    }

    fun setDappDelegate(delegate: SignInterface.DappDelegate) {
        dappDelegate = delegate
    }

    /**
     * Settles inside the call: onSessionSettleResponse and onSessionApproved run before it
     * returns, where the SDK sends the approval over the relay and reports settlement once the
     * dapp answers.
     */
    fun approveSession(approve: Sign.Params.Approve, onError: (Sign.Model.Error) -> Unit) {
        proposals.remove(approve.proposerPublicKey) ?: return onError(unknown(approve.proposerPublicKey))
        val session = Sign.Model.Session(UUID.randomUUID().toString().replace("-", ""), approve.namespaces)
        sessions[session.topic] = session
        walletDelegate?.onSessionSettleResponse(Sign.Model.SettledSessionResponse(session))
        dappDelegate?.onSessionApproved(Sign.Model.ApprovedSession(session.topic, approve.namespaces))
    }

    fun rejectSession(reject: Sign.Params.Reject, onError: (Sign.Model.Error) -> Unit) {
        val proposal = proposals.remove(reject.proposerPublicKey) ?: return onError(unknown(reject.proposerPublicKey))
        dappDelegate?.onSessionRejected(Sign.Model.RejectedSession(proposal.pairingTopic, reject.reason))
    }

    fun getPendingSessionRequests(topic: String): List<Sign.Model.SessionRequest> = requests.filter { it.topic == topic }

    /**
     * Hands the response straight to the dapp delegate, where the SDK publishes it on the relay.
     */
    fun respond(response: Sign.Params.Response, onError: (Sign.Model.Error) -> Unit) {
        val request = requests.find {
            it.topic == response.sessionTopic && it.request.id == response.jsonRpcResponse.id
        } ?: return onError(unknown("${response.sessionTopic} ${response.jsonRpcResponse.id}"))
        requests.remove(request)
        dappDelegate?.onSessionRequestResponse(
            Sign.Model.SessionRequestResponse(request.topic, request.request.method, response.jsonRpcResponse)
        )
    }

    fun disconnect(disconnect: Sign.Params.Disconnect, onError: (Sign.Model.Error) -> Unit) {
        if (!end(disconnect.sessionTopic)) return onError(unknown(disconnect.sessionTopic))
        dappDelegate?.onSessionDelete(Sign.Model.DeletedSession(disconnect.sessionTopic, "disconnected by the wallet"))
    }

    /** What the dapp published on the relay: true when it reached the wallet. */
    internal fun receive(message: Sign.Model): Boolean {
        when (message) {
            is Sign.Model.SessionProposal -> {
                if (message.pairingTopic !in CoreClient.Pairing.symKeys) return false
                proposals[message.proposerPublicKey] = message
                walletDelegate?.onSessionProposal(message, Sign.Model.VerifyContext)
            }
            is Sign.Model.SessionRequest -> {
                if (message.topic !in sessions) return false
                requests += message
                walletDelegate?.onSessionRequest(message, Sign.Model.VerifyContext)
            }
            is Sign.Model.DeletedSession -> {
                if (!end(message.topic)) return false
                walletDelegate?.onSessionDelete(message)
            }
            else -> return false
        }
        return true
    }

    private fun end(topic: String): Boolean {
        requests.removeAll { it.topic == topic }
        return sessions.remove(topic) != null
    }

    private fun unknown(what: String) = Sign.Model.Error(NoSuchElementException("nothing pending for $what"))
}
