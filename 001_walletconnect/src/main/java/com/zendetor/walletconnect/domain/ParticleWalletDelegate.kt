/*
 * Receives WalletConnect sign callbacks and republishes five of them as Sign.Model values on one
 * shared flow for the app to collect. Each forwarded callback logs the event and launches a
 * coroutine on an IO scope that emits into a flow replaying its latest value. A collector that
 * subscribes later still gets the last event until clearCache drops it. Session extensions are
 * ignored, while connection state changes and errors are only logged.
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

/**
 * Wallet delegate that forwards WalletConnect sign events to [wcEventModels].
 */
object ParticleWalletDelegate : SignClient.WalletDelegate {
    private const val TAG = "WalletDelegate"

    /**
     * SupervisorJob keeps one failed emit coroutine from cancelling the scope and the coroutines
     * launched after it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * With replay 1 and no extra buffer, emit can suspend while a subscriber is slow, which is why
     * each callback emits from its own coroutine instead of blocking its caller.
     */
    private val _wcEventModels: MutableSharedFlow<Sign.Model> = MutableSharedFlow(replay = 1)
    private var selectedChainAddressId = 1

    val wcEventModels: SharedFlow<Sign.Model>
        get() = _wcEventModels

    init {
        Log.d(TAG, "init")
    }

    override fun onSessionProposal(sessionProposal: Sign.Model.SessionProposal, verifyContext: Sign.Model.VerifyContext) {
        // Triggered when a new session proposal arrives
        Log.d(TAG, "onSessionProposal($sessionProposal)")
        scope.launch {
            _wcEventModels.emit(sessionProposal)
        }
    }

    override fun onSessionRequest(sessionRequest: Sign.Model.SessionRequest, verifyContext: Sign.Model.VerifyContext) {
        // Triggered when Dapp makes a request
        Log.d(TAG, "onSessionRequest($sessionRequest)")
        scope.launch {
            _wcEventModels.emit(sessionRequest)
        }
    }

    override fun onSessionDelete(deletedSession: Sign.Model.DeletedSession) {
        //Triggered when Dapp Disconnect from session
        Log.d(TAG, "onSessionDelete($deletedSession)")
        scope.launch {
            _wcEventModels.emit(deletedSession)
        }
    }

    override fun onSessionExtend(session: Sign.Model.Session) {
        //Ignored
    }

    override fun onConnectionStateChange(state: Sign.Model.ConnectionState) {
        // Triggered when Web Socket connection changes state: connected, disconnected with a reason or error
        Log.d(TAG, "onConnectionStateChange($state)")
    }

    override fun onError(error: Sign.Model.Error) {
        Log.e(TAG, error.throwable.stackTraceToString())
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

    fun setSelectedAccount(selectedChainAddressId: Int) {
        this.selectedChainAddressId = selectedChainAddressId
    }

    fun clearCache() {
        // After this, new collectors get no past event and wait for the next emission; collectors
        // already subscribed are unaffected.
        _wcEventModels.resetReplayCache()
    }
}
