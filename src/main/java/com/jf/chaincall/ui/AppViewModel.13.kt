package com.jf.chaincall.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.jf.chaincall.call.CallRecordingController
import com.jf.chaincall.call.CallStateTracker
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.log.AppLog
import com.jf.chaincall.update.ApkUpdater
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(app: Application, internal val repo: AppRepository) : AndroidViewModel(app) {
    private var activeRecordId: Long? = null
    private var dialWatchdog: Job? = null
    private var downloadJob: Job? = null
    private var hangingUp = false
    private var hangupFallbackJob: Job? = null
    private var pendingDial: UnplacedDial? = null
    private var pendingManualResult: Int? = null
    private var recorder: CallRecordingController? = null
    private var tracker: CallStateTracker? = null
    private var unplacedDial: UnplacedDial? = null
    internal val _ui = MutableStateFlow(UiState())
    private val evidenceBusy = AtomicBoolean(false)
    private val apkUpdater = ApkUpdater(app)

    // Tears down the current call session; keepBusy leaves the evidence lock held.
    private fun releaseCallSession(keepBusy: Boolean = false) {
        // The hang-up fallback is stopped before hangingUp is reset, so it cannot run against a
        // later call.
        hangupFallbackJob?.cancel()
        hangupFallbackJob = null
        hangingUp = false
        pendingManualResult = null
        cancelDialWatchdog()
        tracker?.release()
        tracker = null
        recorder?.discard()
        recorder = null
        activeRecordId = null
        if (!keepBusy) {
            evidenceBusy.set(false)
        }
    }

    override fun onCleared() {
        downloadJob?.cancel()
        apkUpdater.cancel()
        // Runs with keepBusy false, so the evidence lock is always freed when the model is
        // cleared.
        releaseCallSession()
        super.onCleared()
    }

    internal fun err(e: Exception): String = e.toUserMessage()

    // If the call is not picked up within 15s, treat the dial as never placed by the system.
    private fun startDialWatchdog() {
        // Any earlier watchdog is cancelled first, so only one 15s timer is ever running.
        cancelDialWatchdog()
        dialWatchdog = viewModelScope.launch {
            delay(15_000L)
            // If the call was picked up before the 15s ran out, the dial counts as placed and
            // nothing is marked.
            if (_ui.value.calling) return@launch
            AppLog.w("Workbench", "15s 内未摘机，判定系统没拉起通话 task=${pendingDial?.taskId}")
            // The pending dial is kept as unplaced so that a second tap on 「拨号」 can retry the same
            // task.
            unplacedDial = pendingDial
            _ui.update { it.copy(dialing = false, awaitingPickup = false) }
            toast("系统没有拉起通话，可再点「拨号」重试，或标记结果后接下一单")
        }
    }

    private fun cancelDialWatchdog() {
        dialWatchdog?.cancel()
        dialWatchdog = null
    }

    private fun clearDialState() {
        cancelDialWatchdog()
        pendingDial = null
        unplacedDial = null
    }

    private companion object

    class Factory(
        private val app: Application,
        private val repo: AppRepository,
    ) : ViewModelProvider.Factory {
        /**
         * The factory builds an AppViewModel whatever modelClass asks for, so this cast is
         * unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AppViewModel(app, repo) as T
    }
}
