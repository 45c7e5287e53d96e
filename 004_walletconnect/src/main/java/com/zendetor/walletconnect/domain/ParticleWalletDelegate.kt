/*
 * Receives WalletConnect Sign wallet callbacks and republishes session proposals, requests, settle
 * and update responses and deletions as one shared stream of Sign.Model events. Each forwarding
 * callback logs, then emits from a coroutine on its own IO scope, since emit may suspend while
 * collectors are slow. Connection changes and errors are only logged, and session extension is
 * ignored. The last event is replayed to new collectors until clearCache drops it.
 */
package com.zendetor.walletconnect.domain

import android.util.Log
import com.walletconnect.sign.client.Sign
import com.walletconnect.sign.client.SignClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

object ParticleWalletDelegate : SignClient.WalletDelegate {
    private val TAG = "WalletDelegate"
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and later emits.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * With replay = 1, a collector that subscribes late gets only the most recent event at once.
     */
    private val _wcEventModels = MutableSharedFlow<Sign.Model>(replay = 1)
    val wcEventModels: SharedFlow<Sign.Model> = _wcEventModels

    private var selectedChainAddressId = 1

    init {
        Log.d(TAG, "init")
    }

    override fun onSessionProposal(
        sessionProposal: Sign.Model.SessionProposal,
        verifyContext: Sign.Model.VerifyContext
    ) {
        Log.d(TAG, "onSessionProposal($sessionProposal)")
        // Each event is emitted in a separate coroutine on a multi-threaded dispatcher, so two
        // close callbacks may reach collectors in either order.
        scope.launch {
            _wcEventModels.emit(sessionProposal)
        }
    }

    override fun onSessionRequest(
        sessionRequest: Sign.Model.SessionRequest,
        verifyContext: Sign.Model.VerifyContext
    ) {
        Log.d(TAG, "onSessionRequest($sessionRequest)")
        scope.launch {
            _wcEventModels.emit(sessionRequest)
        }
    }

    override fun onSessionSettleResponse(settleSessionResponse: Sign.Model.SettledSessionResponse) {
        Log.d(TAG, "onSessionSettleResponse($settleSessionResponse)")
        scope.launch {
            _wcEventModels.emit(settleSessionResponse)
        }
    }

    override fun onSessionUpdateResponse(sessionUpdateResponse: Sign.Model.SessionUpdateResponse) {
        Log.d(TAG, "onSessionUpdateResponse($sessionUpdateResponse)")
        scope.launch {
            _wcEventModels.emit(sessionUpdateResponse)
        }
    }

    override fun onConnectionStateChange(state: Sign.Model.ConnectionState) {
        Log.d(TAG, "onConnectionStateChange($state)")
    }

    override fun onError(error: Sign.Model.Error) {
        Log.e(TAG, error.throwable.stackTraceToString())
    }

    fun setSelectedAccount(selectedChainAddressId: Int) {
        this.selectedChainAddressId = selectedChainAddressId
    }

    override fun onSessionDelete(deletedSession: Sign.Model.DeletedSession) {
        Log.d(TAG, "onSessionDelete($deletedSession)")
        scope.launch {
            _wcEventModels.emit(deletedSession)
        }
    }

    override fun onSessionExtend(session: Sign.Model.Session) {}

    fun clearCache() {
        // Only the replayed value is removed; active collectors keep receiving new events.
        _wcEventModels.resetReplayCache()
    }

}
