/*
 * Receives WalletConnect sign-client callbacks in a single process-wide object and republishes
 * session deletions, proposals, requests, settle responses and update responses as one stream of
 * Sign.Model values. Each of those callbacks logs and then launches an emit on an IO coroutine
 * scope, so the callback returns without waiting for collectors. Connection-state changes and
 * errors are only logged, and session extensions are ignored.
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
     * SupervisorJob keeps one failed emit coroutine from cancelling the scope and every later
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * With replay = 1, a collector that subscribes late still gets the latest event. With no extra
     * buffer, emit suspends inside the launched coroutine while subscribers are slow.
     */
    internal val _wcEventModels: MutableSharedFlow<Sign.Model> = MutableSharedFlow(replay = 1)
    val wcEventModels: SharedFlow<Sign.Model> = _wcEventModels

    private var selectedChainAddressId: Int = 1

    init {
        Log.d(TAG, "init")
    }

    override fun onSessionDelete(deletedSession: Sign.Model.DeletedSession) {
        Log.d(TAG, "onSessionDelete($deletedSession)")
        // Each callback launches separately on the IO pool, so two quick callbacks may emit in
        // either order.
        scope.launch {
            _wcEventModels.emit(deletedSession)
        }
    }

    override fun onSessionProposal(
        sessionProposal: Sign.Model.SessionProposal,
        verifyContext: Sign.Model.VerifyContext
    ) {
        Log.d(TAG, "onSessionProposal($sessionProposal)")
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

    override fun onSessionExtend(session: Sign.Model.Session) {}

    fun setSelectedAccount(selectedChainAddressId: Int) {
        this.selectedChainAddressId = selectedChainAddressId
    }

    fun clearCache() {
        // Drops the stored latest event so the next subscriber does not receive it again; current
        // subscribers are unaffected.
        _wcEventModels.resetReplayCache()
    }
}
