package com.jf.chaincall.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jf.chaincall.call.CallRecordingController
import com.jf.chaincall.call.CallStateTracker
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.SessionEvents
import com.jf.chaincall.data.net.ShiftStatus
import com.jf.chaincall.data.net.SmsWorkbenchTask
import com.jf.chaincall.device.DeviceIds
import com.jf.chaincall.device.DeviceLineStore
import com.jf.chaincall.log.AppLog
import com.jf.chaincall.sms.PendingSmsStore
import com.jf.chaincall.sms.SmsFromLine
import com.jf.chaincall.update.ApkUpdater
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(app: Application, private val repo: AppRepository) : AndroidViewModel(app) {
    private companion object { const val TAG = "Workbench"
        const val AUTO_CHECK_DEBOUNCE_MS = 2_000L
        const val DIAL_WATCHDOG_MS = 15_000L
        const val RECORDING_FALLBACK_MS = 3_000L
        const val PERMISSION_HINT = "请到 设置 → 应用 → 链呼话务员 → 权限 打开；若选项是灰色，先在应用信息右上角 ⋮ 里选「允许受限制的设置」" }

    private var activeRecordId: Long? = null
    private var callEnding = false
    private var dialSubscriptionId: Long? = null
    private var dialWatchdog: Job? = null
    private var downloadJob: Job? = null
    private var hangingUp = false
    private var hangupFallbackJob: Job? = null
    private var lastAutoCheckAt = 0L
    private var lastDialFallback: Boolean? = null
    private var pendingDial: UnplacedDial? = null
    private var pendingGoOnlineAfterLine = false
    private var pendingManualResult: Int? = null
    private var popupLoading = false
    private var recorder: CallRecordingController? = null
    private var restoringFollowUp = false
    private var smsTaskLine: SmsFromLine? = null
    private var tracker: CallStateTracker? = null
    private var unplacedDial: UnplacedDial? = null
    private var updateChecking = false

    private val _ui = MutableStateFlow(UiState(
        loggedIn = repo.isLoggedIn()))
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * extraBufferCapacity = 1 lets tryEmit hand over one pending request without suspending. With
     * no collector, or with one request already waiting, tryEmit drops the new one.
     */
    private val _dialRequest = MutableSharedFlow<DialPlaceRequest>(extraBufferCapacity = 1)
    val dialRequest = _dialRequest.asSharedFlow()

    private val lineStore = DeviceLineStore(app)

    private val _hangupRequest = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val hangupRequest = _hangupRequest.asSharedFlow()

    private val _hangupAccessRequest = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val hangupAccessRequest = _hangupAccessRequest.asSharedFlow()

    private val _smsSendRequest = MutableSharedFlow<SmsWorkbenchTask>(extraBufferCapacity = 1)
    val smsSendRequest = _smsSendRequest.asSharedFlow()

    private val evidenceBusy = AtomicBoolean(false)

    private val pendingSms = PendingSmsStore(app)

    private val apkUpdater = ApkUpdater(app)

    private val _customerServiceOpen = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val customerServiceOpen = _customerServiceOpen.asSharedFlow()
    /**
     * Fire-and-forget: if no screen is collecting, the open request is lost rather than queued.
     */
    fun openCustomerService() { _customerServiceOpen.tryEmit(Unit) }

    init {
        // 服务端结束会话时收尾
        viewModelScope.launch { SessionEvents.ended.collect { tryStart("session-ended") { onSessionEnded() } } }
    }

    private val _followUpSmsRequest = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val followUpSmsRequest = _followUpSmsRequest.asSharedFlow()

    private val _smsComposeRequest = MutableSharedFlow<SmsComposeRequest>(extraBufferCapacity = 1)
    val smsComposeRequest = _smsComposeRequest.asSharedFlow()

    /**
     * message is a StateFlow, so setting the same text twice does not emit again. It must be reset
     * to null here before an identical toast can show a second time.
     */
    fun consumeMessage() { _message.value = null }
    fun notify(msg: String) { AppLog.i("Toast", msg); _message.value = msg }
    private fun toast(msg: String) { AppLog.i("Toast", msg); _message.value = msg }

    private fun setLoading(v: Boolean) = _ui.update { it.copy(loading = v) }

/**
 * Clears shiftToggling whatever the result, so the toggle is released even when the shift state
 * did not change.
 */
private fun applyShift(ot: ShiftStatus) {
        _ui.update { s -> s.copy(onShift = ot.onShift,
            dbText = if (ot.onShift) "接单中·在线" else "未接单",
            shiftToggling = false) }
    }

    /**
     * The refreshes run only after login succeeds. Any exception from them, or from login,
     * replaces the success toast with the error text. The loading flag is always cleared in
     * finally.
     */
    fun login(mobile: String, password: String, deviceCode: String?) {
        viewModelScope.launch {
            setLoading(true)
            try {
                repo.login(mobile, password, deviceCode)
                _ui.update { s -> s.copy(loggedIn = true) }
                toast("登录成功")
                refreshWorkbench()
                refreshActiveLine()
            } catch (e: Exception) { toast(err(e)) } finally { setLoading(false) }
        }
    }

    fun register(mobile: String, password: String, nickname: String?, inviteCode: String?) {
        viewModelScope.launch {
            setLoading(true)
            try {
                // Register derives the device code itself, while login takes it as a parameter.
                val deviceCode = DeviceIds.deviceCode(getApplication())
                // Blank nickname or invite code is sent as null, not as an empty string.
                repo.register(mobile, password,
                    nickname?.ifBlank { null }, inviteCode?.ifBlank { null }, deviceCode)
                _ui.update { s -> s.copy(loggedIn = true) }
                toast("注册成功")
                refreshWorkbench()
                refreshActiveLine()
            } catch (e: Exception) { toast(err(e)) } finally { setLoading(false) }
        }
    }

}
