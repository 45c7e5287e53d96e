/*
 * Receives WalletConnect Sign wallet callbacks and republishes session proposals, session
 * requests, settle and update responses, and deletions on one shared flow that the app collects
 * through getWcEventModels. Each emit runs in its own coroutine on an IO scope, so the callback
 * returns without waiting for collectors. Because the flow replays one event, a new collector
 * first gets the latest event, and clearCache drops it so that a handled event is not delivered
 * again. Connection changes and errors are only logged, and session extensions are ignored.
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


    init {
        Log.d(TAG, "init")
    }

    /**
     * With SupervisorJob, a failing emit coroutine does not cancel the scope or the other pending
     * emits.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Replay of one with no extra buffer can make emit suspend while a collector lags, which is
     * why each emit is launched rather than called inline. The internal modifier lets other code
     * in this module emit too.
     */
    internal val _wcEventModels: MutableSharedFlow<Sign.Model?> = MutableSharedFlow(replay = 1)

    private val wcEventModels: SharedFlow<Sign.Model?> = _wcEventModels

    fun getWcEventModels(): SharedFlow<Sign.Model?> {
        return wcEventModels
    }
    /**
     * Holds the id last passed to setSelectedAccount, and 1 until then.
     */
    private var selectedChainAddressId: Int = 1

    override fun onSessionDelete(deletedSession: Sign.Model.DeletedSession) {
        Log.d(TAG, "onSessionDelete($deletedSession)")
        scope.launch {
            _wcEventModels.emit(deletedSession)
        }
    }

    override fun onSessionExtend(session: Sign.Model.Session) {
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


    fun setSelectedAccount(selectedChainAddressId: Int) {
        this.selectedChainAddressId = selectedChainAddressId
    }

    /**
     * After this, a new collector gets no event until the next callback emits one.
     */
    fun clearCache() {
        _wcEventModels.resetReplayCache()
    }


}
