package com.jf.chaincall.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.jf.chaincall.call.AudioRoutes
import com.jf.chaincall.call.CallHangupListenerService
import com.jf.chaincall.call.CallLogReader
import com.jf.chaincall.call.CallRecordAccessibilityService
import com.jf.chaincall.call.CallRecordingController
import com.jf.chaincall.call.CallStateTracker
import com.jf.chaincall.call.SystemCallRecordingFinder
import com.jf.chaincall.call.SystemCallRecordingGuide
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.CallAutoResultReq
import com.jf.chaincall.data.net.CallAutoResultResp
import com.jf.chaincall.data.net.CallCdrSyncReq
import com.jf.chaincall.data.net.DeviceLineActivateReq
import com.jf.chaincall.data.net.DeviceLineItem
import com.jf.chaincall.data.net.DeviceLineSyncLine
import com.jf.chaincall.data.net.DeviceLineSyncReq
import com.jf.chaincall.data.net.RetrofitClient
import com.jf.chaincall.data.net.SessionEvents
import com.jf.chaincall.data.net.ShiftStatus
import com.jf.chaincall.data.net.SmsResultReq
import com.jf.chaincall.data.net.SmsWorkbenchTask
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.device.ActiveDeviceLine
import com.jf.chaincall.device.DeviceIds
import com.jf.chaincall.device.DeviceLineScanner
import com.jf.chaincall.device.DeviceLineStore
import com.jf.chaincall.log.AppLog
import com.jf.chaincall.sms.PendingSmsStore
import com.jf.chaincall.sms.SmsAutoSender
import com.jf.chaincall.sms.SmsFromLine
import com.jf.chaincall.update.ApkUpdater
import com.jf.chaincall.util.CallResultLabels
import com.jf.chaincall.util.DeviceInfo
import com.jf.chaincall.util.PhoneNumbers
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Built through Factory with the application and the repository. The private vars below hold the
 * state of one dial or call at a time. They are reset in groups by releaseCallSession,
 * clearDialState, handleCallEnded's finally block and clearLocalSession, so a new field of this
 * kind should be added to the matching reset.
 */
class AppViewModel(app: Application, private val repo: AppRepository) : AndroidViewModel(app) {
    private companion object { const val TAG = "Workbench"
        /**
         * Automatic update checks closer together than this are skipped. For example, an automatic
         * check at 10_000 ms followed by another at 11_500 ms gives a gap of 1_500, which is below
         * 2_000, so the second check returns early. Manual checks ignore this window.
         */
        const val AUTO_CHECK_DEBOUNCE_MS = 2_000L
        /**
         * Used by startDialWatchdog. If offhook has not been seen this long after the dial
         * activity returned, the dial is treated as never placed and kept for a redial.
         */
        const val DIAL_WATCHDOG_MS = 15_000L
        const val RECORDING_FALLBACK_MS = 3_000L
        /**
         * Appended to the call-end prompt when call-log permission is missing, which is the case
         * where talk time cannot be read.
         */
        const val PERMISSION_HINT = "请到 设置 → 应用 → 链呼话务员 → 权限 打开；若选项是灰色，先在应用信息右上角 ⋮ 里选「允许受限制的设置」" }

    /**
     * Backend record id of the call launched last. It is the fallback when the tracker timeline
     * has no record id, and it picks the post-call card after a manual mark. releaseCallSession
     * and the marking paths clear it.
     */
    private var activeRecordId: Long? = null
    /**
     * True only while handleCallEnded is running. mark() checks it so that a result chosen in that
     * window waits for the evidence step and does not trigger another hangup.
     */
    private var callEnding = false
    /**
     * SIM subscription used by the last launched dial. openPostCall copies it into PostCallState
     * so the follow-up SMS goes out on the same card. clearDialState does not reset it.
     */
    private var dialSubscriptionId: Long? = null
    private var dialWatchdog: Job? = null
    private var downloadJob: Job? = null
    /**
     * Blocks repeated hangup requests until the screen answers through onHangupAborted or
     * onLocalHangupAttempted, or until the session is released or the call ends.
     */
    private var hangingUp = false
    /**
     * Delayed finalizeNow call scheduled after a hangup attempt. Each new attempt cancels the
     * previous one, and handleCallEnded cancels it when the real end arrives.
     */
    private var hangupFallbackJob: Job? = null
    private var lastAutoCheckAt = 0L
    /**
     * Tells whether the last placement fell back to the default SIM. It is reset to null before
     * each dial and each redial.
     */
    private var lastDialFallback: Boolean? = null
    /**
     * The dial that has been handed to the screen and is waiting for offhook. The watchdog or
     * onDialNotPlaced copies it into unplacedDial, and offhook clears it.
     */
    private var pendingDial: UnplacedDial? = null
    /**
     * Set when going online needs a line chosen first. activateDeviceLine then finishes going
     * online. Opening or dismissing the picker by hand clears it, so a line chosen that way does
     * not start a shift.
     */
    private var pendingGoOnlineAfterLine = false
    /**
     * Result the operator chose during a call. handleCallEnded applies it after the recording and
     * CDR are sent, instead of the automatic result.
     */
    private var pendingManualResult: Int? = null
    private var popupLoading = false
    private var recorder: CallRecordingController? = null
    /**
     * Stops two restoreFollowUp coroutines from running at once when refreshWorkbench is called
     * quickly several times.
     */
    private var restoringFollowUp = false
    /** 当前短信单发送所用的线路。 */
    private var smsTaskLine: SmsFromLine? = null   // 发送时绑的手机号
    private var tracker: CallStateTracker? = null
    /**
     * A dial the backend already accepted, so it has a record id, but whose local call never
     * started. dial() relaunches it for the same task instead of asking the backend for a new
     * record.
     */
    private var unplacedDial: UnplacedDial? = null
    private var updateChecking = false

    /**
     * Only the logged-in flag comes from the repository at startup. Everything else is filled in
     * by refreshWorkbench.
     */
    private val _ui = MutableStateFlow(UiState(
        loggedIn = repo.isLoggedIn()))
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * This is a StateFlow, so setting the same text twice in a row emits once. The screen calls
     * consumeMessage after showing a message so the same text can appear again.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * With no subscribers, a SharedFlow without replay accepts tryEmit and drops the value. That
     * is why launchLocalCall checks subscriptionCount before trusting tryEmit. The buffer of one
     * lets tryEmit succeed without suspending while a collector is busy.
     */
    private val _dialRequest = MutableSharedFlow<DialPlaceRequest>(extraBufferCapacity = 1)
    val dialRequest = _dialRequest.asSharedFlow()

    /**
     * Local copy of the active device line. It is used when the server reports no active line or
     * the network call fails.
     */
    private val lineStore = DeviceLineStore(app)

    private val _hangupRequest = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val hangupRequest = _hangupRequest.asSharedFlow()

    /**
     * Emitted when the notification-listener service needed for hangup is off, so the screen can
     * send the operator to that setting.
     */
    private val _hangupAccessRequest = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val hangupAccessRequest = _hangupAccessRequest.asSharedFlow()

    /** 请求发送短信单（拉取后或重试时）。 */
    private val _smsSendRequest = MutableSharedFlow<SmsWorkbenchTask>(extraBufferCapacity = 1)
    val smsSendRequest = _smsSendRequest.asSharedFlow()

    // 通话结束后的录音/CDR 处理由单飞锁保护，避免同一会话被重复处理。
    private val evidenceBusy = AtomicBoolean(false)

    /**
     * Keeps two records that survive a restart: the SMS task id with its sending line, and the
     * follow-up record id with its subscription. Each is cleared only after its result has been
     * reported or found to be stale.
     */
    private val pendingSms = PendingSmsStore(app)

    private val apkUpdater = ApkUpdater(app)

    private val _customerServiceOpen = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val customerServiceOpen = _customerServiceOpen.asSharedFlow()
    /**
     * tryEmit into the one-slot buffer. If nobody is collecting, the request is dropped.
     */
    fun openCustomerService() { _customerServiceOpen.tryEmit(Unit) }

    init {
        // 服务端结束会话时收尾
        viewModelScope.launch { SessionEvents.ended.collect(SessionEndedCollector(this@AppViewModel)) }
    }

    /** 通知界面发起附带短信发送。 */
    private val _followUpSmsRequest = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val followUpSmsRequest = _followUpSmsRequest.asSharedFlow()

    /** 发送失败后的系统短信撰写请求（请求拉起系统短信，失败兜底）。 */
    private val _smsComposeRequest = MutableSharedFlow<SmsComposeRequest>(extraBufferCapacity = 1)
    val smsComposeRequest = _smsComposeRequest.asSharedFlow()

    fun consumeMessage() { _message.value = null }
    /**
     * Public twin of toast, for callers outside this class. Both log the text before publishing
     * it.
     */
    fun notify(msg: String) { AppLog.i("Toast", msg); _message.value = msg }
    private fun toast(msg: String) { AppLog.i("Toast", msg); _message.value = msg }

    private fun setLoading(loading: Boolean) = _ui.update { it.copy(loading = loading) }

    /**
     * The shift label comes only from onShift; any other field of the status is ignored here.
     */
    private fun applyShift(status: ShiftStatus) {
        _ui.update { s -> s.copy(online = status.onShift,
            shiftText = if (status.onShift) "接单中·在线" else "未接单") }
    }

    /**
     * While loading is true, this waits for the login and then for refreshActiveLine.
     * refreshWorkbench starts its own coroutine and is not awaited. A login failure leaves
     * loggedIn unchanged and only shows a message.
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

    /**
     * Blank nickname or invite code is sent as null. The device code comes from DeviceIds, not
     * from the caller as in login.
     */
    fun register(mobile: String, password: String, nickname: String?, inviteCode: String?) {
        viewModelScope.launch {
            setLoading(true)
            try {
                val deviceCode = DeviceIds.deviceCode(getApplication())
                repo.register(mobile, password,
                    nickname?.ifBlank { null }, inviteCode?.ifBlank { null }, deviceCode)
                _ui.update { s -> s.copy(loggedIn = true) }
                toast("注册成功")
                refreshWorkbench()
                refreshActiveLine()
            } catch (e: Exception) { toast(err(e)) } finally { setLoading(false) }
        }
    }


    /** 登出：清空本地登录态，并异步通知服务端登出 */
    fun logout() {
        // The token is read before clearLocalSession, because clearLocalSession calls repo.logout.
        // With a blank token the server is not contacted at all.
        val token = repo.currentToken()
        clearLocalSession()
        // 异步通知服务端清 token，不阻塞登出（失败只记日志，本地已退出）
        if (!token.isNullOrBlank()) viewModelScope.launch {
            runCatching { repo.logoutRemote(token) }
                .onFailure { AppLog.i(TAG, "服务端登出失败（本地已退出）: ${it.message}") }
        }
    }

    /** 修改密码；成功后清本地登录态，须重新登录 */
    fun changePassword(oldPassword: String, newPassword: String, onDone: () -> Unit) {
        viewModelScope.launch {
            setLoading(true)
            try {
                // onDone runs only after a successful change. On failure the session stays and
                // only the error is shown.
                repo.changePassword(oldPassword, newPassword)
                clearLocalSession()   // 清本地登录态，须重新登录
                toast("密码已修改，请重新登录")
                onDone()
            } catch (e: Exception) {
                toast(err(e))
            } finally { setLoading(false) }
        }
    }

    /** 非用户主动登出的会话终结：清本地登录态并 toast 说明原因 */
    fun onSessionEnded(message: String) {
        if (!_ui.value.loggedIn) return   // 已是登出态，不重复 toast
        AppLog.i(TAG, "会话结束: $message")
        clearLocalSession()
        toast(message)
    }

    /** 清本地登录态（用户登出 / 会话终结 / 改密共用） */
    private fun clearLocalSession() {
        // The order is: stop any APK download, tear down the call session, clear dial state, wipe
        // the saved SMS records and the saved line, log out in the repository, then reset the
        // whole UiState to its defaults.
        downloadJob?.cancel();   apkUpdater.cancel()
        releaseCallSession()
        clearDialState()
        pendingSms.clearAll()
        smsTaskLine = null
        lineStore.clear()
        repo.logout()
        _ui.value = UiState()
    }

    /** 恢复未确认的短信单任务：与当前任务一致时，提示用户到手机「信息」核对是否已发出 */
    private fun restorePendingSmsTask(currentTaskId: Long?) {
        // Called only after the server call for the current SMS task succeeded. Example: saved id
        // 42 and current task 42 brings back the confirmation prompt. A current task of 43, or
        // none, means the saved record is stale, so it is deleted.
        val (pendingId, line) = pendingSms.task() ?: return
        if (currentTaskId == null || currentTaskId != pendingId) {
            AppLog.i(TAG, "短信单待确认记录作废 pending=$pendingId current=$currentTaskId")
            pendingSms.clearTask()   // 与当前任务不符：作废记录
            return
        }
        val u = _ui.value
        // If the screen already shows sending, unknown, unreported or failed state, that live
        // state wins and the saved record is left alone.
        if (u.smsSending || u.smsResultUnknown || u.smsUnreported != null || u.smsFailed != null) return
        AppLog.i(TAG, "恢复短信单确认入口 task=$pendingId")
        // The report for this task will then say it was sent from the saved line, not from
        // whichever line is active now.
        smsTaskLine = line   // 沿用记录中的发送号码
        _ui.update {
            it.copy(
                smsResultUnknown = true,
                smsStatusText = "上次发送后应用被关闭，没拿到结果。请到手机自带的「信息」里看这条是否已发出",
            )
        }
    }

    /** 没有填报弹窗且未在恢复中时，恢复待跟进的填报 */
    private fun restorePendingFollowUp() {
        // Skipped while a post-call card is open. The saved record is kept and retried on a later
        // refresh.
        if (_ui.value.postCall != null || restoringFollowUp) return
        val (recordId, sub) = pendingSms.followUp() ?: return
        restoringFollowUp = true
        viewModelScope.launch { restoreFollowUp(recordId, sub) }
    }

    /**
     * 从服务端恢复附带短信的确认入口；
     * 已发送、已过期或无发送记录时清除本地待确认记录。
     */
    private suspend fun restoreFollowUp(recordId: Long, sub: Long?) {
        try {
            // A failed network call returns without clearing the saved record, so the next refresh
            // tries again. The finally block still resets restoringFollowUp.
            val server = runCatching { repo.followUpSms(recordId) }.getOrNull() ?: return
            // Example: a logId with status "FAILED" is unresolved and the prompt is restored.
            // Status "SENT" or "EXPIRED", or no logId at all, deletes the saved record.
            val unresolved =
                server.logId != null && server.sendStatus != "SENT" && server.sendStatus != "EXPIRED"
            if (!unresolved) {
                AppLog.i(TAG, "附带短信待确认记录作废 record=$recordId status=${server.sendStatus}")
                pendingSms.clearFollowUp()
                return
            }
            if (_ui.value.postCall != null) return // 已有通话后状态，不覆盖
            AppLog.i(TAG, "恢复附带短信确认入口 record=$recordId status=${server.sendStatus}")
            _ui.update {
                // resultUnknown set to true makes the card ask the operator to confirm. While it
                // is set, pull and dismissPostCall refuse to go on.
                it.copy(postCall = PostCallState(
                    recordId = recordId,
                    subscriptionId = sub,
                    sms = server,
                    smsLoading = false,
                    resultUnknown = true
                ))
            }
        } finally {
            restoringFollowUp = false
        }
    }

    /** 刷新钱包卡片；失败静默 */
    fun refreshWallet() {
        viewModelScope.launch {
            runCatching { repo.walletSummary() }.onSuccess { w -> _ui.update { it.copy(wallet = w) } }
        }
    }

    /** 刷新个人资料（提现页读支付密码是否已设）；失败静默 */
    fun refreshMe() {
        viewModelScope.launch {
            runCatching { repo.profile() }.onSuccess { u -> _ui.update { it.copy(user = u) } }
        }
    }

    /* ---------- 工作台 ---------- */

    fun refreshWorkbench() {
        viewModelScope.launch {
            try {
                val task = repo.currentTask()
                val bizTypes = repo.bizTypes()
                val summary = repo.summary()
                val status = runCatching { repo.shiftStatus() }.getOrNull()
                // 短信接单
                val sms = runCatching { repo.smsCurrent() }
                val smsTask = sms.getOrNull()
                val stock = runCatching { repo.smsStock() }.getOrElse { emptyList() }
                _ui.update {
                    it.copy(
                        task = task,
                        bizTypes = bizTypes,
                        summary = summary,
                        online = status?.onShift ?: it.online,
                        shiftText = status?.let { st ->
                            if (st.onShift) "接单中·在线" else "未接单"
                        } ?: it.shiftText,
                        smsTask = smsTask,
                        smsStocks = stock,
                    )
                }
                // Only checked when the SMS fetch succeeded. A network error therefore never
                // deletes a saved SMS record as if it were stale.
                if (sms.isSuccess) {
                    restorePendingSmsTask(smsTask?.taskId)
                }
                restorePendingFollowUp()
                // 绑定的活跃外呼线路
                refreshActiveLine()
            } catch (e: Exception) {
                toast(err(e))
            }
        }
    }

    /**
     * Going offline is refused while a voice task or SMS task with an id exists. Going online has
     * no such check.
     */
    fun toggleOnline() {
        val target = !_ui.value.online
        if (!target) {
            val activeVoiceTask = _ui.value.task?.takeIf { it.taskId != null }
            val activeSmsTask = _ui.value.smsTask?.takeIf { it.taskId != null }
            if (activeVoiceTask != null || activeSmsTask != null) {
                toast("请先完成当前任务再停止接单")
                return
            }
        }
        viewModelScope.launch { setOnline(target) }
    }

    /** 开/关接单 */
    private suspend fun setOnline(goOnline: Boolean) {
        try {
            if (goOnline) {
                // Set before the line check. If the picker opens, a later successful
                // activateDeviceLine finishes going online.
                pendingGoOnlineAfterLine = true
                if (!ensureActiveLineOrShowPicker()) return
                doShiftOn()
            } else {
                val r = repo.shiftOff(false)
                // A response with code 41001 that did not end the shift opens the early-leave
                // confirmation (pendingForceOff). Any other response resyncs the status from the
                // server.
                if (r.code == 41001 && !r.ended) {
                    // 未满最低工时：弹早退确认
                    _ui.update { it.copy(pendingForceOff = true) }
                    toast(r.message ?: "未达最低工时，确认后将记早退")
                } else {
                    applyShift(repo.shiftStatus())
                    toast(r.message ?: "已停止接单")
                }
            }
        } catch (e: Exception) {
            // After an error, the real shift state is fetched again. If that also fails it is
            // ignored, so only the first error is shown.
            runCatching { applyShift(repo.shiftStatus()) }
            toast(err(e))
        }
    }

    /* ---------- 线路选择 ---------- */

    /** 同步线路后打开线路弹窗。 */
    fun openLinePicker() {
        // The picker opens only after scanning and syncing are done. If the sync throws, the
        // picker does not open.
        viewModelScope.launch {
            pendingGoOnlineAfterLine = false
            syncAndLoadLines()
            _ui.update {
                it.copy(showLinePicker = true)
            }
        }
    }

    fun dismissLinePicker() {
        pendingGoOnlineAfterLine = false
        _ui.update { it.copy(showLinePicker = false) }
    }

    fun refreshDeviceLines() {
        viewModelScope.launch { syncAndLoadLines() }
    }

    fun activateDeviceLine(subscriptionId: Long, lineMobile: String?) {
        viewModelScope.launch {
            setLoading(true)
            try {
                val dc = DeviceIds.deviceCode(getApplication())
                val item = repo.activateDeviceLine(
                    DeviceLineActivateReq(dc, subscriptionId, lineMobile)
                )
                // A line without a subscription id or a valid number cannot be used. error()
                // throws, and the catch shows the failure.
                val active = item.toActive(dc) ?: error("启用失败")
                lineStore.save(active)
                _ui.update {
                    it.copy(
                        showLinePicker = false,
                        activeLine = active,
                        lineHint = lineHint(active),
                    )
                }
                toast("已启用线路 ${active.lineMobileMasked ?: active.lineMobile}")
                if (pendingGoOnlineAfterLine) {
                    pendingGoOnlineAfterLine = false
                    // Only when the picker was opened by setOnline. Lines chosen from a picker
                    // opened by hand do not start a shift.
                    doShiftOn()
                }
            } catch (e: Exception) {
                toast(err(e))
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * The UI shift state comes from the shiftOn response. If shiftOn throws, nothing is applied
     * and the caller's catch handles it.
     */
    suspend fun doShiftOn() {
        val status = repo.shiftOn()
        // A failed heartbeat does not stop going online.
        runCatching { repo.heartbeat() }
        applyShift(status)
        toast("已启动接单")
    }

    /**
     * Without phone permission SIMs cannot be scanned, so an empty picker is shown. Otherwise the
     * lines are synced first, and true is returned only when the resolved active line has a valid
     * number.
     */
    suspend fun ensureActiveLineOrShowPicker(): Boolean {
        val ctx = getApplication<Application>()
        if (!DeviceLineScanner.hasPhonePermission(ctx)) {
            _ui.update { it.copy(showLinePicker = true, deviceLines = emptyList()) }
            toast("请先授予电话权限以识别 SIM")
            return false
        }
        syncAndLoadLines()
        val active = _ui.value.activeLine
        if (active != null && DeviceLineScanner.isValidLineMobile(active.lineMobile)) {
            return true
        }
        _ui.update { it.copy(showLinePicker = true) }
        toast("请先选用本机线路")
        return false
    }

    /**
     * The SIMs are scanned on the IO dispatcher and their numbers normalized before sync. The
     * active line is the synced entry flagged active; if there is none, the server's current line
     * is used, and if that call fails it counts as none.
     */
    private suspend fun syncAndLoadLines() {
        val ctx = getApplication<Application>()
        val dc = DeviceIds.deviceCode(ctx)
        val scanned = withContext(Dispatchers.IO) { DeviceLineScanner.scan(ctx) }
        val syncLines = scanned.map {
            DeviceLineSyncLine(
                subscriptionId = it.subscriptionId,
                simSlot = it.simSlot,
                carrierName = it.carrierName,
                lineMobile = it.lineMobile?.let { num -> PhoneNumbers.normalize(num) },
                lineMobileSource = it.lineMobileSource,
            )
        }
        val synced = repo.syncDeviceLines(DeviceLineSyncReq(dc, syncLines))
        val active = synced.firstOrNull { it.active == true }
            ?: runCatching { repo.currentDeviceLine(dc) }.getOrNull()
        val activeEntity = active?.toActive(dc)
        // Three cases. A usable server line is saved locally. A server line that toActive rejects
        // deletes the local copy. No server line at all keeps the local copy, which is then shown.
        if (activeEntity != null) {
            lineStore.save(activeEntity)
        } else if (active != null) {
            lineStore.clear()
        }
        val resolved = activeEntity ?: if (active == null) lineStore.get() else null
        _ui.update {
            it.copy(
                activeLine = resolved,
                lineHint = lineHint(resolved),
                deviceLines = synced,
            )
        }
    }

    /**
     * The server line wins, then the stored one. Whichever is found is written back to the store.
     * Any failure, including the device-code lookup, is swallowed, so the UI keeps its previous
     * line.
     */
    private suspend fun refreshActiveLine() {
        runCatching {
            val deviceCode = DeviceIds.deviceCode(getApplication())
            val server = repo.currentDeviceLine(deviceCode)
            val active = server?.toActive(deviceCode)
                ?: lineStore.get()
            active?.let { lineStore.save(it) }
            _ui.update {
                it.copy(
                    activeLine = active,
                    lineHint = lineHint(active),
                )
            }
        }
    }

    /**
     * The slot is zero-based for display. simSlot 0 shows as "卡1", 1 as "卡2", and null as "卡?".
     * The number uses the server's mask if present, otherwise PhoneNumbers.mask.
     */
    private fun lineHint(active: ActiveDeviceLine?): String? {
        if (active == null) return null
        val loginMobile = repo.savedMobile().orEmpty()
        val slot = active.simSlot?.let { "卡${it + 1}" } ?: "卡?"
        val lineText = "当前线路 ${active.lineMobileMasked ?: PhoneNumbers.mask(active.lineMobile)}（$slot）"
        // The "differs from login number" suffix appears only when a login mobile is saved and
        // PhoneNumbers.same says it differs from the line number.
        return if (loginMobile.isNotBlank() && !PhoneNumbers.same(loginMobile, active.lineMobile)) {
            "$lineText · 与登录号不同"
        } else {
            lineText
        }
    }

    /**
     * Returns null when the subscription id is missing or the number fails isValidLineMobile.
     * Callers treat null as "no usable line".
     */
    private fun DeviceLineItem.toActive(deviceCode: String): ActiveDeviceLine? {
        val subId = subscriptionId ?: return null
        val line = lineMobile?.takeIf { DeviceLineScanner.isValidLineMobile(it) } ?: return null
        return ActiveDeviceLine(
            subscriptionId = subId,
            simSlot = simSlot,
            carrierName = carrierName,
            lineMobile = line,
            lineMobileMasked = lineMobileMasked,
            lineMobileSource = lineMobileSource,
            deviceCode = deviceCode,
        )
    }

    /**
     * The dialog is closed before the request is sent, so an error does not show it again. force =
     * true skips the minimum-hours check that the normal shiftOff reports.
     */
    fun confirmForceOff() {
        _ui.update { it.copy(pendingForceOff = false) }
        viewModelScope.launch {
            try {
                val r = repo.shiftOff(force = true)
                applyShift(repo.shiftStatus())
                toast(r.message ?: "已停止接单")
            } catch (e: Exception) {
                // Resync the shift state even when the force-off request failed
                runCatching { applyShift(repo.shiftStatus()) }
                toast(err(e))
            }
        }
    }

    fun dismissForceOff() {
        _ui.update { it.copy(pendingForceOff = false) }
    }

    /**
     * Before fetching, it requires: online, no open SMS task, and the last follow-up SMS neither
     * unknown nor sending. Having a voice task is allowed; a new task replaces it.
     */
    fun pull() {
        if (!_ui.value.online) { toast("请先启动接单"); return }
        if (_ui.value.smsTask?.taskId != null) { toast("请先完成当前短信单"); return }
        val pc = _ui.value.postCall
        if (pc != null && pc.resultUnknown) {
            toast("请先确认上一通的附带短信是否已发出")
            return
        }
        if (pc != null && pc.smsSending) {
            toast("附带短信处理中，请稍候")
            return
        }
        viewModelScope.launch {
            setLoading(true)
            try {
                val r = repo.pullTask()
                if (r?.taskId != null) {
                    AppLog.i(
                        TAG,
                        "拉到外呼单 task=${r.taskId} 上一通 calling=${_ui.value.calling} " +
                            "dialing=${_ui.value.dialing} postCall=${_ui.value.postCall?.recordId}",
                    )
                    // The previous call session and dial state are torn down before the new task
                    // is shown, so a stale tracker or unplaced dial cannot attach to it.
                    releaseCallSession()
                    clearDialState()
                    _ui.update {
                        it.copy(
                            task = r,
                            calling = false,
                            postCall = null,
                        )
                    }
                    toast("已接到任务，请查看话术后拨号")
                } else {
                    toast("暂无可分配线索")
                    refreshWorkbench()
                }
            } catch (e: Exception) {
                toast(err(e))
                refreshWorkbench()
            } finally { setLoading(false) }
        }
    }

    /**
     * Needs an online shift and no voice or SMS task. A pulled task is sent straight to the screen
     * through smsSendRequest to start sending.
     */
    fun pullSms() {
        if (!_ui.value.online) {
            toast("请先启动接单")
            return
        }
        val state = _ui.value
        if (state.task?.taskId != null || state.smsTask?.taskId != null) {
            toast("请先完成当前任务")
            return
        }
        viewModelScope.launch {
            setLoading(true)
            try {
                val task = repo.smsPull()
                if (task?.taskId != null) {
                    _ui.update {
                        it.copy(
                            smsTask = task,
                            smsSending = false,
                            smsStatusText = "已接单，准备发送…",
                        )
                    }
                    // emit waits only while the one-slot buffer is full. With no collector, the
                    // request is dropped and the task stays shown with its "ready to send" text.
                    _smsSendRequest.emit(task)
                } else {
                    toast("暂无短信库存")
                    refreshWorkbench()
                }
            } catch (e: Exception) {
                toast(err(e))
                refreshWorkbench()
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Checks run in order: task id, number, body, then line. A missing line opens the picker. The
     * line in use is stored in smsTaskLine so that later reports name the line the SMS actually
     * went out on.
     */
    fun continueSmsSend(task: SmsWorkbenchTask) {
        val taskId = task.taskId ?: return
        val to = task.mobile?.takeIf { it.isNotBlank() } ?: run {
            toast("缺少号码")
            return
        }
        val body = task.content?.takeIf { it.isNotBlank() } ?: run {
            toast("缺少短信内容")
            return
        }
        val line = _ui.value.activeLine ?: lineStore.get() ?: run {
            toast("请先启用本机线路")
            openLinePicker()
            return
        }

        val sendLine = SmsFromLine(
            subscriptionId = line.subscriptionId,
            mobile = line.lineMobile,
            simSlot = line.simSlot,
        )
        smsTaskLine = sendLine
        _ui.update {
            it.copy(
                smsSending = true,
                smsStatusText = "发送中…如弹出系统验证框，请按框内显示的数字输入",
                smsResultUnknown = false,
                smsFailed = null,
                smsViaComposer = false,
            )
        }
        // Saved before sending. If the process is killed before a result, restorePendingSmsTask
        // can bring back the confirmation prompt.
        pendingSms.saveTask(taskId, sendLine)

        viewModelScope.launch {
            // The ack result is ignored and sending goes ahead either way.
            runCatching { repo.smsSendAck(taskId) }

            // The first lambda gets receipts that arrive after an outcome was already given as
            // unknown. The trailing lambda gets the main outcome: unknown waits for the operator,
            // result 1 is reported at once, and any other result is held as a failure for the
            // operator to handle.
            SmsAutoSender.send(
                getApplication(),
                taskId,
                to,
                body,
                line.subscriptionId,
                { outcome -> onSmsTaskLateResult(taskId, outcome) },
            ) { outcome ->
                when {
                outcome.unknown -> {
                    _ui.update {
                        it.copy(
                            smsSending = false,
                            smsResultUnknown = true,
                            smsStatusText = "系统还没返回发送结果",
                        )
                    }
                    toast("短信发送结果未知，请确认是否已发出")
                }
                outcome.result == 1 -> {
                    reportSmsTask(taskId, outcome)
                }
                else -> {
                    holdSmsTaskFailure(taskId, outcome)
                }
                }
            }
        }
    }

    /**
     * The failure is not reported here. Setting smsFailed turns on the retry, compose and give-up
     * actions, and giveUpSmsTask reports this same outcome later.
     */
    private fun holdSmsTaskFailure(taskId: Long, outcome: SmsAutoSender.SendOutcome) {
        AppLog.i(TAG, "短信单发送失败，等话务员处理 task=$taskId code=${outcome.sendStatusCode}")
        _ui.update {
            it.copy(
                smsSending = false,
                smsResultUnknown = false,
                smsViaComposer = false,
                smsFailed = outcome,
                smsStatusText = "发送失败：${outcome.failReason.orEmpty()}",
            )
        }
    }

    /** 结果未知期间才收到的系统回执。 */
    private fun onSmsTaskLateResult(taskId: Long, outcome: SmsAutoSender.SendOutcome) {
        // A receipt is used only if the same task is still in the unknown state, was not sent
        // through the composer, and is not being sent again. Otherwise it is dropped.
        val state = _ui.value
        if (state.smsTask?.taskId != taskId || !state.smsResultUnknown || state.smsViaComposer || state.smsSending) {
            return
        }
        AppLog.i(TAG, "短信单迟到回执 task=$taskId result=${outcome.result}")
        if (outcome.result == 1) reportSmsTask(taskId, outcome) else holdSmsTaskFailure(taskId, outcome)
    }

    /** 话务员手动确认短信单是否已发出，据此上报或转为失败。 */
    fun confirmSmsTaskSent(sent: Boolean) {
        val taskId = _ui.value.smsTask?.taskId ?: return
        if (!_ui.value.smsResultUnknown) return
        AppLog.i(TAG, "话务员确认短信单 task=$taskId sent=$sent composer=${_ui.value.smsViaComposer}")
        val outcome = confirmedOutcome(sent, _ui.value.smsViaComposer)
        if (sent) reportSmsTask(taskId, outcome) else holdSmsTaskFailure(taskId, outcome)
    }

    /**
     * Works only from the failed state and not while sending. Sending starts again when the screen
     * takes the task from smsSendRequest. With no collector, tryEmit drops it.
     */
    fun retrySmsTaskSend() {
        val task = _ui.value.smsTask ?: return
        if (_ui.value.smsFailed == null || _ui.value.smsSending) return
        AppLog.i(TAG, "短信单重新发送 task=${task.taskId}")
        _smsSendRequest.tryEmit(task)
    }

    fun composeSmsTask() {
        val task = _ui.value.smsTask ?: return
        val taskId = task.taskId ?: return
        if (_ui.value.smsFailed == null || _ui.value.smsSending) return
        val to = task.mobile?.takeIf { it.isNotBlank() } ?: run {
            toast("缺少号码")
            return
        }
        val body = task.content?.takeIf { it.isNotBlank() } ?: run {
            toast("缺少短信内容")
            return
        }
        // Line order: the line the task was last sent on, then the active line, then the stored
        // one. This may be null, in which case the request carries no subscription.
        val subId = smsTaskLine?.subscriptionId ?: (_ui.value.activeLine ?: lineStore.get())?.subscriptionId
        _smsComposeRequest.tryEmit(
            SmsComposeRequest(
                followUp = false,
                id = taskId,
                mobile = to,
                content = body,
                subscriptionId = subId,
            ),
        )
    }

    /**
     * Reports the held failure outcome as it is, so the server gets the real failure code and
     * reason and the task is closed.
     */
    fun giveUpSmsTask() {
        val task = _ui.value.smsTask ?: return
        val taskId = task.taskId ?: return
        val fail = _ui.value.smsFailed ?: return
        if (_ui.value.smsSending) return
        AppLog.i(TAG, "话务员放弃短信单 task=$taskId code=${fail.sendStatusCode}")
        reportSmsTask(taskId, fail)
    }

    /** 系统信息界面是否成功拉起的回调。 */
    fun onSmsComposerOpened(req: SmsComposeRequest, opened: Boolean) {
        // If the composer could not open, the state does not change, so the failed-state actions
        // stay available.
        if (!opened) {
            toast("无法打开系统「信息」")
            return
        }
        AppLog.i(TAG, "已改用系统信息 followUp=${req.followUp} id=${req.id}")
        if (req.followUp) {
            // Follow-up branch: the record is saved for restore, and the card waits for the
            // operator to confirm because the composer gives no receipt.
            pendingSms.saveFollowUp(req.id, req.subscriptionId)
            updatePostCall(req.id) {
                it.copy(
                    viaComposer = true,
                    resultUnknown = true,
                )
            }
        } else {
            val task = _ui.value.smsTask
            // Task branch: applied only if the request is still for the task on screen. smsFailed
            // is cleared so the task moves to the composer-confirm state.
            if (task?.taskId == req.id) {
                _ui.update {
                    it.copy(
                        smsFailed = null,
                        smsViaComposer = true,
                        smsResultUnknown = true,
                        smsStatusText = "已打开系统「信息」",
                    )
                }
            }
        }
    }

    /**
     * Sends smsUnreported again, which is the outcome whose report failed earlier.
     */
    fun retrySmsTaskReport() {
        val taskId = _ui.value.smsTask?.taskId ?: return
        val outcome = _ui.value.smsUnreported ?: return
        reportSmsTask(taskId, outcome)
    }

    /**
     * Line order: the task's sending line, then the active line, then the stored one, turned into
     * a SmsFromLine. smsReporting marks the report as in flight.
     */
    private fun reportSmsTask(taskId: Long, outcome: SmsAutoSender.SendOutcome) {
        val line = smsTaskLine ?: (_ui.value.activeLine ?: lineStore.get())?.let {
            SmsFromLine(it.subscriptionId, it.lineMobile, it.simSlot)
        }
        _ui.update {
            it.copy(
                smsReporting = true,
                smsSending = false,
                smsResultUnknown = false,
            )
        }
        viewModelScope.launch {
            try {
                // rawJson wraps the status code, e.g. USER_CONFIRMED_SENT becomes
                // {"code":"USER_CONFIRMED_SENT"}.
                repo.smsResult(
                    SmsResultReq(
                        taskId = taskId,
                        result = outcome.result,
                        sendStatusCode = outcome.sendStatusCode,
                        failReason = outcome.failReason,
                        rawJson = """{"code":"${outcome.sendStatusCode}"}""",
                        fromSubscriptionId = line?.subscriptionId,
                        fromMobile = line?.mobile,
                        fromSimSlot = line?.simSlot,
                    ),
                )
                // The saved record and the task are cleared only after the server accepts the
                // result. A failed report keeps both.
                smsTaskLine = null
                pendingSms.clearTask()
                // Result 1 is a commissioned success, 2 is a send failure, and any other value
                // means the SMS could not be sent. The last two carry the fail reason.
                val text = when (outcome.result) {
                    1 -> "发送成功，已计佣"
                    2 -> "发送失败：${outcome.failReason.orEmpty()}"
                    else -> "无法发送：${outcome.failReason.orEmpty()}"
                }
                _ui.update {
                    it.copy(
                        smsTask = null,
                        smsReporting = false,
                        smsStatusText = text,
                        smsUnreported = null,
                        smsResultUnknown = false,
                        smsFailed = null,
                    )
                }
                toast(_ui.value.smsStatusText ?: "已回传")
                refreshWorkbench()
            } catch (e: Exception) {
                AppLog.w(TAG, "短信单回传失败 task=$taskId", e)
                // The outcome is kept in smsUnreported for retrySmsTaskReport. The task stays on
                // screen.
                _ui.update {
                    it.copy(
                        smsReporting = false,
                        smsUnreported = outcome,
                        smsStatusText = "结果回传失败，请重试",
                    )
                }
                toast(err(e))
            }
        }
    }

    /**
     * Builds the outcome for a result the operator confirmed. Example: viaComposer = true and sent
     * = false gives result 2, code "COMPOSER_CONFIRMED_NOT_SENT" and the operator-confirmed
     * reason. sent = true gives result 1 with no reason.
     */
    private fun confirmedOutcome(sent: Boolean, viaComposer: Boolean = false): SmsAutoSender.SendOutcome {
        val prefix = if (viaComposer) "COMPOSER" else "USER"
        return if (sent) {
            SmsAutoSender.SendOutcome(1, "${prefix}_CONFIRMED_SENT", null)
        } else {
            SmsAutoSender.SendOutcome(2, "${prefix}_CONFIRMED_NOT_SENT", "话务员确认未发出")
        }
    }

    /**
     * `return toast(...)` returns Unit and ends the call when there is no task. A dial or call
     * already in progress makes this a no-op.
     */
    fun dial() {
        val taskId = _ui.value.task?.taskId ?: return toast("无当前任务")
        if (_ui.value.calling || _ui.value.dialing) return
        val unplaced = unplacedDial
        if (unplaced != null && unplaced.taskId == taskId) {
            // 同一任务还有未拉起的一通时只重新拉起它，不再走 placeDial。
            AppLog.i(TAG, "重拨未拉起的一通 task=$taskId record=${unplaced.recordId}")
            relaunchUnplaced(unplaced)
            return
        }
        // 国际号线索：有多个业务号可选时先让用户选本次拨出的号码。
        if (PhoneNumbers.normalize(_ui.value.task?.mobile)?.startsWith("+") != true) return placeDial(null)
        viewModelScope.launch {
            // Entries missing a mobile or an id are skipped. Each option is matched to the device
            // line with the same number. If either request fails, the list is empty and the call
            // goes through placeDial(null).
            val options = runCatching {
                val deviceLines = repo.deviceLines(DeviceIds.deviceCode(getApplication()))
                repo.lineNumbers().mapNotNull { n ->
                    val mobile = n.mobile ?: return@mapNotNull null
                    DialNumberOption(
                        lineNumberId = n.id ?: return@mapNotNull null,
                        mobile = mobile,
                        masked = n.mobileMasked ?: PhoneNumbers.mask(mobile),
                        active = n.active,
                        deviceLine = deviceLines.firstOrNull { PhoneNumbers.same(it.lineMobile, mobile) },
                    )
                }
            }.getOrDefault(emptyList())
            // With fewer than two options there is nothing to choose. Otherwise the active number
            // is preselected, or the first one if none is active.
            if (options.size < 2) return@launch placeDial(null)
            val selected = (options.firstOrNull { it.active } ?: options.first()).lineNumberId
            _ui.update { it.copy(dialPicker = DialPickerState(options, selected)) }
        }
    }

    fun selectDialNumber(lineNumberId: Long) {
        _ui.update { state ->
            state.copy(
                dialPicker = state.dialPicker?.copy(selectedId = lineNumberId),
            )
        }
    }

    fun dismissDialPicker() {
        _ui.update { it.copy(dialPicker = null) }
    }

    /**
     * Nothing happens if the selected id no longer matches an option. The picker closes before the
     * dial starts.
     */
    fun confirmDial() {
        val picker = _ui.value.dialPicker ?: return
        val chosen = picker.options.firstOrNull { it.lineNumberId == picker.selectedId } ?: return
        _ui.update { it.copy(dialPicker = null) }
        placeDial(chosen)
    }

    /**
     * A chosen number's device line overrides the active line for subscription, mobile and slot.
     * The mobile is normalized only on that path. With no subscription from either, the line
     * picker opens.
     */
    private fun placeDial(chosen: DialNumberOption?) {
        val state = _ui.value
        val task = state.task ?: return toast("无当前任务")
        val taskId = task.taskId ?: return toast("无当前任务")
        val line = state.activeLine ?: lineStore.get()
        val chosenDeviceLine = chosen?.deviceLine
        val deviceSubId = chosenDeviceLine?.subscriptionId ?: line?.subscriptionId
        val deviceMobile = if (chosenDeviceLine != null) {
            PhoneNumbers.normalize(chosenDeviceLine.lineMobile)
        } else {
            line?.lineMobile
        }
        val simSlot = if (chosenDeviceLine != null) chosenDeviceLine.simSlot else line?.simSlot
        if (deviceSubId == null) {
            toast("请先启用本机线路")
            openLinePicker()
            return
        }
        // Checked again because the number picker path runs later than dial()'s own check.
        if (_ui.value.calling || _ui.value.dialing) return
        viewModelScope.launch {
            _ui.update { it.copy(dialing = true) }
            try {
                lastDialFallback = null
                val r = repo.dial(taskId, deviceSubId, deviceMobile, simSlot, false, chosen?.lineNumberId)
                // The response's number wins over the task's, and the task on screen is updated to
                // the number actually dialled. cdrReady is reset so mark() does not use talk time
                // from a previous call.
                val tel = r.mobile?.takeIf { it.isNotBlank() } ?: task.mobile?.takeIf { it.isNotBlank() }
                if (tel.isNullOrBlank()) {
                    _ui.update { it.copy(dialing = false) }
                    toast("缺少可拨号码，请刷新任务后重试")
                    return@launch
                }
                _ui.update {
                    it.copy(
                        task = it.task?.copy(mobile = tel),
                        cdrReady = false,
                    )
                }
                launchLocalCall(UnplacedDial(taskId, r.recordId, tel, deviceSubId))
            } catch (e: CancellationException) {
                _ui.update { it.copy(dialing = false) }
                throw e
            } catch (e: Exception) {
                AppLog.w(TAG, "后端 dial 失败 task=$taskId", e)
                _ui.update { it.copy(dialing = false) }
                toast(err(e))
            }
        }
    }

    /**
     * Without READ_PHONE_STATE no offhook can be seen, so the call counts as active at once and no
     * watchdog is started. Otherwise the tracker is armed and the watchdog runs until offhook.
     */
    fun onDialPlaced(fallback: Boolean) {
        AppLog.i(TAG, "startActivity 已返回 fallback=$fallback，等待摘机")
        lastDialFallback = fallback
        if (fallback) toast("指定卡拨号失败，已尝试默认卡")
        if (!granted(getApplication(), Manifest.permission.READ_PHONE_STATE)) {
            // 无法读取通话状态时直接视为通话中
            cancelDialWatchdog()
            _ui.update { it.copy(calling = true, dialing = false) }
            return
        }
        tracker?.arm()
        // 尚未进入通话时启动拨号看门狗
        if (!_ui.value.calling) startDialWatchdog()
    }

    // 本机拨号未发出：不标记任何结果，保留待拨记录，由用户在首页点击重拨。
    fun onDialNotPlaced() {
        // Keeps the backend record as unplacedDial without marking a result, so the next dial()
        // relaunches it. If the call has already started, it is left to settle normally.
        val pending = pendingDial
        AppLog.w(TAG, "本机拨号未发出 task=${pending?.taskId}")
        cancelDialWatchdog()
        tracker?.arm()
        if (_ui.value.calling) return  // 已进入通话则由通话正常结算，不引导重拨
        unplacedDial = pendingDial
        _ui.update { it.copy(calling = false, dialing = false) }
    }

    /**
     * Uses the number, record and subscription saved with the unplaced dial, without calling the
     * backend again.
     */
    private fun relaunchUnplaced(unplaced: UnplacedDial) {
        // 用户点重拨：重置降级标记，按刚才捕获的号码/卡重新发起一次。
        lastDialFallback = null
        launchLocalCall(unplaced)
    }

    /**
     * The tracker session starts before the request is emitted, so the listener is already running
     * when the call goes out. activeRecordId is set here, not at offhook.
     */
    private fun launchLocalCall(dial: UnplacedDial) {
        unplacedDial = null   // 清掉待重拨记录
        pendingDial = dial
        dialSubscriptionId = dial.subscriptionId
        _ui.update { it.copy(calling = false, dialing = true) }
        beginLocalCallSession(dial.taskId, dial.recordId, dial.mobile)
        activeRecordId = dial.recordId
        val request = DialPlaceRequest(dial.mobile, dial.subscriptionId)
        val collectors = _dialRequest.subscriptionCount.value
        AppLog.i(
            TAG,
            "请求本机拨号 task=${dial.taskId} record=${dial.recordId} to=${AppLog.maskMobile(dial.mobile)} sub=${dial.subscriptionId} collectors=$collectors"
        )
        // True only if someone is collecting and the buffer accepted the request. On false, the
        // dial is kept for a redial and dialing is cleared. The tracker session that was just
        // started stays in place.
        val started = collectors > 0 && _dialRequest.tryEmit(request)
        if (!started) {
            // 拨号请求没有收集者（首页不在前台）→ 拨号未发起。
            // 清掉 dialing，保留待拨记录让用户回首页点重拨。
            AppLog.w(TAG, "拨号请求没人接收，首页不在前台")
            unplacedDial = dial
            _ui.update { it.copy(dialing = false) }
            toast("请回到首页再点拨号")
        }
    }

    /**
     * Needs a task. hangingUp is set before emitting and reset if the buffer refuses, so a refused
     * request does not lock out later attempts.
     */
    fun hangup() {
        if (_ui.value.task?.taskId == null) return
        if (hangingUp) {
            toast("正在挂断")
            return
        }
        // 没有收集者（首页不在前台）时挂断请求会丢失，直接提示用户。
        if (_hangupRequest.subscriptionCount.value == 0) {
            toast("请回到首页再点挂断")
            return
        }
        hangingUp = true
        if (!_hangupRequest.tryEmit(Unit)) hangingUp = false
    }

    fun onHangupAborted() {
        hangingUp = false
    }

    /**
     * Cancels any earlier fallback. If the screen ended the call, finalizeNow runs after 3.5 s in
     * case the tracker misses the idle state.
     */
    fun onLocalHangupAttempted(localEnded: Boolean) {
        hangingUp = false
        val ctx = getApplication<Application>()
        hangupFallbackJob?.cancel()
        hangupFallbackJob = null
        if (localEnded) {
            // 本机通话已挂断：3.5s 后兜底收尾。
            hangupFallbackJob = viewModelScope.launch {
                delay(3500L)
                tracker?.finalizeNow()
            }
            return
        }
        // If the local hangup failed: missing notification access drops the pending manual result
        // and asks for access; otherwise it tries to bring up the system call screen, or tells the
        // operator to hang up by hand.
        if (!CallHangupListenerService.isEnabled(ctx)) {
            // 本机没挂断，清掉待标记的结果。
            pendingManualResult = null
            toast("系统不允许直接挂断。请开启「通知使用权」（仅用于点系统通话通知上的挂断），返回后再点一次")
            _hangupAccessRequest.tryEmit(Unit)
        } else if (CallHangupListenerService.openOngoingCall()) {
            toast("无法自动挂断，已打开系统通话界面，请点挂断")
        } else {
            toast("无法自动挂断本机通话，请在系统通话界面手动挂断")
        }
        // 没有读取手机状态权限时无法感知通话结束，3.5s 后兜底收尾。
        if (!granted(ctx, Manifest.permission.READ_PHONE_STATE)) {
            hangupFallbackJob = viewModelScope.launch {
                delay(3500L)
                tracker?.finalizeNow()
            }
        }
    }

    /**
     * 手动标记结果：
     *  - 不在通话/拨号中：直接回写结果并收尾。
     *  - 通话中：记下结果并先挂断；收口中则等读完录音后再标记。
     */
    fun mark(result: Int) {
        val task = _ui.value.task ?: run { toast("无当前任务"); return }
        val taskId = task.taskId ?: run { toast("无当前任务"); return }
        if (result == 4) {
            val talkSeconds = _ui.value.lastTalkSeconds
            val finishedKnown = _ui.value.cdrReady
            if (finishedKnown && (talkSeconds == null || talkSeconds <= 0)) {
                toast("未接通，不能标记「接通完毕」")
                return
            }
        }
        val inCall = _ui.value.calling || _ui.value.dialing
        if (!inCall) {
            viewModelScope.launch {
                try {
                    repo.markResult(taskId, result)
                    // Read after markResult but before releaseCallSession clears activeRecordId.
                    // Moving it below the release would lose the record. The unplaced and pending
                    // dials are the next fallbacks.
                    val recordId = activeRecordId ?: unplacedDial?.recordId ?: pendingDial?.recordId
                    AppLog.i(TAG, "手动标记 task=$taskId result=$result record=$recordId")
                    releaseCallSession()
                    clearDialState()
                    _ui.update {
                        it.copy(
                            calling = false,
                            dialing = false,
                            lastTalkSeconds = null,
                            cdrReady = false
                        )
                    }
                    toast("已标记")
                    openPostCall(recordId)
                    refreshWorkbench()
                } catch (e: Exception) {
                    toast(err(e))
                }
            }
            return
        }
        // Only one result choice per call. A second tap while one is pending just shows a message.
        if (pendingManualResult != null) {
            toast("正在挂断并标记")
            return
        }
        // Stored before hanging up so that handleCallEnded marks it. If the end is already being
        // processed, it only waits.
        pendingManualResult = result
        if (callEnding) {
            AppLog.i(TAG, "收口中手选 result=$result，读完录音后标记 task=$taskId")
            toast("通话已结束，正在读取录音，读完后自动标记")
            return
        }
        AppLog.i(TAG, "通话中手选 result=$result，先挂断本机 task=$taskId")
        toast("正在挂断并标记")
        hangup()
    }

    /** 打开通话后卡片并拉取附带短信。 */
    private fun openPostCall(recordId: Long?) {
        // A null record opens no card. The card starts with the dial's subscription snapshot, and
        // the SMS info is filled in after the fetch, or with null if it fails.
        if (recordId == null) return
        _ui.update {
            it.copy(
                postCall = PostCallState(recordId = recordId, subscriptionId = dialSubscriptionId),
            )
        }
        viewModelScope.launch {
            val sms = runCatching { repo.followUpSms(recordId) }.getOrNull()
            updatePostCall(recordId) { it.copy(sms = sms, smsLoading = false) }
        }
    }

    /**
     * The change is applied only if the open card has this record id. Late callbacks for an
     * earlier card are dropped.
     */
    private fun updatePostCall(recordId: Long, change: (PostCallState) -> PostCallState) {
        _ui.update { state ->
            val current = state.postCall
            if (current?.recordId == recordId) state.copy(postCall = change(current)) else state
        }
    }

    /**
     * Both checks keep the card open while its SMS result is unconfirmed or still being reported,
     * since closing it would leave nowhere to write the result.
     */
    fun dismissPostCall() {
        val pending = _ui.value.postCall
        if (pending?.resultUnknown == true) {
            toast("请先确认附带短信是否已发出")
            return
        }
        // 发送中关闭卡片会使结果无处回写。
        if (pending?.smsSending == true) {
            toast("附带短信处理中，请稍候")
            return
        }
        _ui.update { it.copy(postCall = null) }
    }

    /**
     * An outcome whose report failed is sent again before anything else, so the same SMS is not
     * sent twice. Otherwise the screen is asked to start sending, but only if the server marked
     * the SMS sendable.
     */
    fun sendFollowUpSms() {
        val post = _ui.value.postCall ?: return
        if (post.smsSending || post.resultUnknown) return

        val unreported = post.unreported
        if (unreported != null) {
            reportFollowUpSms(post.recordId, unreported)
            return
        }
        val sms = post.sms
        if (sms != null && sms.sendable) {
            viewModelScope.launch { _followUpSmsRequest.emit(Unit) }
        }
    }

    /** 发起附带短信发送。 */
    fun continueFollowUpSms() {
        // Subscription order: the card's dial snapshot, then the active line, then the stored
        // line.
        val post = _ui.value.postCall ?: return
        val sms = post.sms ?: return
        val mobile = sms.mobile?.takeIf { it.isNotBlank() } ?: return toast("缺少号码")
        val content = sms.content?.takeIf { it.isNotBlank() } ?: return toast("缺少短信内容")
        // 优先复用拨号快照的线路，其次当前线路。
        val subscriptionId = post.subscriptionId
            ?: _ui.value.activeLine?.subscriptionId
            ?: lineStore.get()?.subscriptionId
        updatePostCall(post.recordId) { it.copy(smsSending = true, resultUnknown = false, viaComposer = false) }
        // 先持久化待回传标记，回传成功后清除。
        pendingSms.saveFollowUp(post.recordId, subscriptionId)
        // The id is negated, for example logId 57 is passed as -57, with the record id used when
        // there is no logId. SMS tasks pass their task id unchanged.
        SmsAutoSender.send(
            getApplication(),
            -(sms.logId ?: post.recordId),
            mobile,
            content,
            subscriptionId,
            onLateResult = { onFollowUpLateResult(post.recordId, it) },
        ) { outcome ->
            if (outcome.unknown) {
                updatePostCall(post.recordId) { it.copy(smsSending = false, resultUnknown = true) }
                toast("附带短信发送结果未知，请确认是否已发出")
            } else {
                reportFollowUpSms(post.recordId, outcome)
            }
        }
    }

    /** 界面已进入人工确认态后，仍允许同一未知态的迟到真实结果收敛。 */
    private fun onFollowUpLateResult(postRecordId: Long, outcome: SmsAutoSender.SendOutcome) {
        // Used only while the same card is in the unknown state, was not sent through the
        // composer, and is not sending.
        val current = _ui.value.postCall ?: return
        // 撰写界面发送的结果由话务员确认回传。
        if (current.recordId != postRecordId || !current.resultUnknown || current.viaComposer || current.smsSending) return
        AppLog.i(TAG, "附带短信迟到回执 record=$postRecordId result=${outcome.result}")
        // The unknown flag is cleared before reporting, so the card leaves the confirmation state
        // even if the report then fails.
        updatePostCall(postRecordId) { it.copy(resultUnknown = false) }
        reportFollowUpSms(postRecordId, outcome)
    }

    /** 未知态只允许话务员确认结果。 */
    fun confirmFollowUpSmsSent(sent: Boolean) {
        // Works only in the unknown state and when nothing is being sent. The composer flag
        // decides the status-code prefix in confirmedOutcome.
        val post = _ui.value.postCall ?: return
        if (!post.resultUnknown || post.smsSending) return
        AppLog.i(
            TAG,
            "话务员确认附带短信 record=${post.recordId} sent=$sent composer=${post.viaComposer}",
        )
        updatePostCall(post.recordId) { it.copy(resultUnknown = false, viaComposer = false) }
        reportFollowUpSms(post.recordId, confirmedOutcome(sent, post.viaComposer))
    }

    /** 发送失败后改用系统短信撰写。 */
    fun composeFollowUpSms() {
        val post = _ui.value.postCall ?: return
        // The composer fallback is offered only for a sendable SMS whose server status is
        // "FAILED", when nothing is sending, unknown or unreported.
        if (post.smsSending || post.resultUnknown || post.unreported != null) return
        val sms = post.sms ?: return
        if (!sms.sendable || sms.sendStatus != "FAILED") return
        val mobile = sms.mobile?.takeIf { it.isNotBlank() } ?: return toast("缺少号码")
        val content = sms.content?.takeIf { it.isNotBlank() } ?: return toast("缺少短信内容")
        val subscriptionId = post.subscriptionId
            ?: _ui.value.activeLine?.subscriptionId
            ?: lineStore.get()?.subscriptionId
        _smsComposeRequest.tryEmit(SmsComposeRequest(true, post.recordId, mobile, content, subscriptionId))
    }

    private fun reportFollowUpSms(recordId: Long, outcome: SmsAutoSender.SendOutcome) {
        val sent = outcome.result == 1
        AppLog.i(TAG, "附带短信回传 record=$recordId sent=$sent code=${outcome.sendStatusCode}")
        // smsSending stays true until the report finishes. This blocks dismissing the card and
        // sending again.
        updatePostCall(recordId) { it.copy(smsSending = true) }
        viewModelScope.launch {
            // 回传成功后才清除待回传标记。
            try {
                val sms = repo.reportFollowUpSms(recordId, sent, outcome.failReason)
                val pending = pendingSms.followUp()
                // The saved record is cleared only if it still belongs to this record, since a
                // newer card may have saved its own.
                if (pending?.first == recordId) pendingSms.clearFollowUp()
                updatePostCall(recordId) { it.copy(sms = sms, smsSending = false, unreported = null) }
                toast(if (sent) "短信已发送" else "短信发送失败：${outcome.failReason.orEmpty()}")
            } catch (e: Exception) {
                // 保留未回传结果，再次点击发送时重新回传。
                updatePostCall(recordId) { it.copy(smsSending = false, unreported = outcome) }
                toast("短信结果回传失败：${err(e)}")
            }
        }
    }

    /** 提交异常反馈  */
    fun submitFeedback(category: String, content: String, onDone: () -> Unit) {
        // Feedback needs an open post-call card and non-blank trimmed text. The server's returned
        // item is added to the card's list.
        val pc = _ui.value.postCall ?: return
        val txt = content.trim()
        if (txt.isBlank()) {
            toast("请填写反馈内容")
            return
        }
        updatePostCall(pc.recordId) { it.copy(feedbackSubmitting = true) }
        viewModelScope.launch {
            try {
                val item = repo.submitFeedback(pc.recordId, category, txt)
                updatePostCall(pc.recordId) { it.copy(feedbacks = it.feedbacks + item, feedbackSubmitting = false) }
                toast("反馈已提交")
                onDone()
            } catch (e: Exception) {
                updatePostCall(pc.recordId) { it.copy(feedbackSubmitting = false) }
                toast(err(e))
            }
        }
    }

    /** 拉取弹窗通知队列（登录后） */
    fun loadPopups() {
        // Skipped when logged out, when a fetch is already running, or when popups are still
        // queued. Notices without an id are removed because dismissPopup matches by id.
        if (!_ui.value.loggedIn || popupLoading || _ui.value.popupQueue.isNotEmpty()) return
        popupLoading = true
        viewModelScope.launch {
            try {
                val notices = repo.noticePopups().filter { it.id != null }
                _ui.update { it.copy(popupQueue = notices) }
            } catch (e: Exception) {
                // 弹窗拉取失败时静默忽略
            } finally {
                popupLoading = false
            }
        }
    }

    /**
     * Manual checks skip the debounce window but not the in-flight guard, and they do not update
     * lastAutoCheckAt. Only manual checks show "up to date" or error messages.
     */
    fun checkAppUpdate(manual: Boolean = false) {
        if (!_ui.value.loggedIn) return
        val now = System.currentTimeMillis()
        if (!manual && now - lastAutoCheckAt < AUTO_CHECK_DEBOUNCE_MS) return
        if (updateChecking) return
        if (!manual) lastAutoCheckAt = now
        updateChecking = true
        viewModelScope.launch {
            try {
                // The version name and code sent here are fixed in this call.
                val info = repo.appVersion("1.0.12", 13)
                val currentUpdate = _ui.value.appUpdate
                if (!info.hasUpdate()) {
                    if (manual) toast("已是最新版本")
                    // With no update, a prompt already shown is removed, unless its download is in
                    // progress.
                    if (currentUpdate != null && !currentUpdate.downloading) {
                        _ui.update { it.copy(appUpdate = null) }
                    }
                    return@launch
                }

                val version = info.appVersion!!.trim()
                val url = resolveDownloadUrl(info.downloadUrl!!.trim())
                // A prompt for the same version that is downloading or ready is kept, so a
                // repeated check does not reset its progress.
                if (currentUpdate?.version == version && (currentUpdate.downloading || currentUpdate.ready)) {
                    return@launch
                }
                // An APK that is already cached and matches the version and checksum makes the
                // prompt ready at 100 % without downloading.
                val cached = apkUpdater.cachedApk(version, info.fileMd5)
                _ui.update {
                    it.copy(
                        appUpdate = AppUpdatePrompt(
                            version = version,
                            force = info.force,
                            desc = info.updateDesc ?: "",
                            url = url,
                            fileMd5 = info.fileMd5,
                            progress = if (cached != null) 100 else 0,
                            ready = cached != null,
                            apkPath = cached?.absolutePath,
                        )
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (manual) toast(e.toUserMessage("检查更新失败"))
            } finally {
                updateChecking = false
            }
        }
    }

    fun confirmUpdate() {
        val info = _ui.value.appUpdate ?: return
        // A ready APK is installed straight away. A tap while a download is running is ignored.
        if (info.ready && !info.apkPath.isNullOrBlank()) {
            installDownloaded(File(info.apkPath))
            return
        }
        if (info.downloading) return

        // 标记为下载中并重置进度
        _ui.update { it.copy(appUpdate = info.copy(downloading = true, progress = 0)) }

        // Any earlier download is cancelled before the new one starts.
        downloadJob?.cancel()
        downloadJob = viewModelScope.launch {
            try {
                val file = apkUpdater.download(
                    info.version,
                    info.url,
                    info.fileMd5,
                ) { progress ->
                    _ui.update { s ->
                        val cur = s.appUpdate
                        // Progress is applied only while the prompt still shows this version, so a
                        // newer prompt is not overwritten.
                        if (cur != null && cur.version == info.version) {
                            s.copy(appUpdate = cur.copy(progress = progress))
                        } else s
                    }
                }
                // 下载并校验完成：记录安装包路径
                _ui.update { s ->
                    val cur = s.appUpdate
                    if (cur != null) {
                        s.copy(
                            appUpdate = cur.copy(
                                downloading = false,
                                ready = true,
                                progress = 100,
                                apkPath = file.absolutePath,
                            ),
                        )
                    } else s
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { s ->
                    val cur = s.appUpdate
                    if (cur != null) {
                        s.copy(
                            appUpdate = cur.copy(
                                downloading = false,
                            ),
                        )
                    } else s
                }
                // The message "md5 mismatch" is shown as a checksum failure. Other errors use the
                // shared message mapping.
                val msg = when {
                    e.message == "md5 mismatch" -> "安装包校验失败"
                    else -> e.toUserMessage("下载失败")
                }
                toast(msg)
            }
        }
    }

    fun dismissUpdate() {
        val info = _ui.value.appUpdate ?: return
        // A forced prompt or one with a download running cannot be dismissed.
        if (info.force || info.downloading) return
        downloadJob?.cancel()
        apkUpdater.cancel()
        _ui.update { it.copy(appUpdate = null) }
    }

    /** 从「请允许安装」设置页返回后继续安装。 */
    fun continuePendingInstall() {
        apkUpdater.continueAfterPermission()
    }

    private fun installDownloaded(file: File) {
        // NeedPermission waits for continuePendingInstall after the operator returns from
        // settings. Started needs no message.
        when (val outcome = apkUpdater.install(file)) {
            is ApkUpdater.InstallOutcome.NeedPermission ->
                toast("请允许安装未知应用，返回后将继续安装")
            is ApkUpdater.InstallOutcome.Failed -> toast(outcome.message)
            ApkUpdater.InstallOutcome.Started -> Unit
        }
    }

    /**
     * Absolute http or https links are returned unchanged. A relative path is joined to the API
     * base with its trailing slash removed, so "/a.apk" and "a.apk" both become base + "/a.apk".
     */
    private fun resolveDownloadUrl(url: String): String {
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        val base = RetrofitClient.BASE_URL.trimEnd('/')
        return if (url.startsWith("/")) "$base$url" else "$base/$url"
    }

    /**
     * The popup is removed locally first. A failed server dismissal is ignored, so it may come
     * back on a later fetch.
     */
    fun dismissPopup(id: Long, type: String) {
        _ui.update { it.copy(popupQueue = it.popupQueue.filterNot { n -> n.id == id }) }
        viewModelScope.launch { runCatching { repo.dismissNotice(id, type) } }
    }

    fun repository(): AppRepository = repo

    /**
     * Tears down any previous session and releases the evidence lock, then creates a new recorder
     * and tracker. On offhook the watchdog stops, both dial records are dropped, calling is set
     * and recording starts on IO. On end, handleCallEnded runs.
     */
    private fun beginLocalCallSession(taskId: Long, recordId: Long?, mobile: String) {
        releaseCallSession(keepBusy = false)
        evidenceBusy.set(false)
        val application = getApplication<Application>()
        val controller = CallRecordingController(application)
        recorder = controller
        val hasPhone = granted(application, Manifest.permission.READ_PHONE_STATE)
        val tracker = CallStateTracker(
            application,
            {
                AppLog.i(TAG, "摘机 task=$taskId record=$recordId")
                cancelDialWatchdog()
                unplacedDial = null
                pendingDial = null
                _ui.update { it.copy(calling = true, dialing = false) }
                viewModelScope.launch(Dispatchers.IO) { controller.start(taskId) }
            },
            { timeline ->
                viewModelScope.launch { handleCallEnded(timeline) }
            },
        )
        tracker.begin(taskId, recordId, mobile)
        this.tracker = tracker
        // Without phone permission offhook never fires, so recording starts right away.
        viewModelScope.launch(Dispatchers.IO) {
            // 无电话状态权限时感知不到摘机，直接开始录音
            if (!hasPhone) controller.start(taskId)
        }
    }

    /**
     * Does nothing without a tracker session. It makes sure the listener and recorder are running,
     * then shows one message: the permissions that are missing, or else the recording mode that is
     * available.
     */
    fun armCallSession() {
        val ctx = getApplication<Application>()
        val tracker = this.tracker ?: return
        val session = tracker.currentSession() ?: return
        val taskId = session.taskId
        tracker.ensureListening()
        recorder?.let { ctrl ->
            if (!ctrl.wasStarted()) {
                viewModelScope.launch(Dispatchers.IO) { ctrl.start(taskId) }
            }
        }
        val missing = mutableListOf<String>()
        if (!granted(ctx, Manifest.permission.READ_PHONE_STATE)) missing.add("电话")
        if (!CallLogReader.hasPermission(ctx)) missing.add("通话记录")
        if (!granted(ctx, Manifest.permission.RECORD_AUDIO)) missing.add("麦克风")
        if (!SystemCallRecordingFinder.hasPermission(ctx)) missing.add("音乐和音频")
        if (missing.isNotEmpty()) {
            toast("未授予「${missing.joinToString("、")}」权限，本通无法自动标记结果或录音。请到 设置 → 应用 → 链呼话务员 → 权限 打开；若选项是灰色，先在应用信息右上角 ⋮ 里选「允许受限的设置」")
        } else if (granted(ctx, Manifest.permission.CAPTURE_AUDIO_OUTPUT)) {
            toast("已获得系统通话录音权限，本通录双方声音")
        } else if (CallRecordAccessibilityService.isEnabled(ctx)) {
            toast("通话录音已就绪，接通后开免提可录清对方声音")
        }
    }

    private fun granted(ctx: Application, permission: String): Boolean =
        ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED

    // 通话结束后收集录音与通话记录证据，回传后台并更新工作台界面
    suspend fun handleCallEnded(timeline: CallStateTracker.SessionTimeline) {
        if (!evidenceBusy.compareAndSet(false, true)) return
        val taskId = timeline.taskId
        val recordId = timeline.recordId
        val sessionSeconds = timeline.sessionSeconds
        AppLog.i(TAG, "通话结束 task=$taskId record=$recordId session=${sessionSeconds}s offhook=${timeline.offhookAt != null}")
        clearDialState()
        hangupFallbackJob?.cancel()
        callEnding = true

        val ctx = getApplication<Application>()
        try {
            val controller = recorder
            // The app recording is stopped first. A null file means there was no recorder or
            // nothing was recorded.
            val appRecording = withContext(Dispatchers.IO) { controller?.stop() }

            delay(2_000)
            // readOutgoingCallLog may return null. Every later branch treats null as "unknown", not
            // as "not answered".
            val logResult = withContext(Dispatchers.IO) { readOutgoingCallLog(ctx, timeline) }
            val headset = AudioRoutes.headsetConnected(ctx)
            // 通话记录已表明未接通或零时长时，不再判断系统录音是否开启
            val shouldLookupSystem = when {
                logResult == null -> true
                !logResult.answered -> false
                logResult.durationSeconds < 1 -> false
                else -> true
            }
            val systemExpected = if (shouldLookupSystem) withContext(Dispatchers.IO) { isSystemRecordingInUse(ctx) } else false
            // 系统录音被隐藏且已有全部文件访问权限时，等待更久
            val hiddenSystemRecording = systemExpected &&
                SystemCallRecordingGuide.hidesCallRecordings() &&
                SystemCallRecordingFinder.hasAllFilesAccess()
            // Wait order: 45 s when the system hides recordings but all-files access is granted,
            // 20 s when a system recording is expected, 4 s when an app recording already exists,
            // and 12 s otherwise.
            val systemWaitMs = when {
                hiddenSystemRecording -> 45_000L
                systemExpected -> 20_000L
                appRecording != null -> 4_000L
                else -> 12_000L
            }
            // 未接通的通话不查找系统录音文件
            val systemFile = if (logResult == null || logResult.answered) {
                if (systemExpected) {
                    toast("正在读取系统通话录音")
                }
                withContext(Dispatchers.IO) { findSystemRecording(ctx, timeline, systemWaitMs) }
            } else {
                null
            }
            val recordingFile = systemFile ?: appRecording
            val recordingSource = when {
                systemFile != null -> "SYSTEM"
                appRecording != null -> "APP"
                else -> "NONE"
            }
            // The system recording is preferred because it has both sides. When both exist, the
            // app file is deleted so only one is uploaded.
            if (systemFile != null && appRecording != null) appRecording.delete()
            AppLog.i(
                TAG,
                "录音来源 task=$taskId use=$recordingSource systemInUse=$systemExpected " +
                    "waitMs=$systemWaitMs headset=$headset app=${appRecording?.length() ?: 0}B",
            )

            // Only the first matching case gives the note. Unanswered calls get none, and any
            // recording that was found stops the later missing-recording reasons.
            val recordingNote = when {
                logResult != null && !logResult.answered -> null

                systemFile == null && logResult != null &&
                    logResult.answered &&
                    SystemCallRecordingGuide.hidesCallRecordings() &&
                    !SystemCallRecordingFinder.hasAllFilesAccess() ->
                    "未读到系统通话录音。请到「我的 → 通话录音」允许读取通话录音"

                systemFile == null && recordingFile != null && headset ->
                    "未读到系统通话录音，本通上传的是本机麦克风录音；戴耳机通话时录不到对方声音。" +
                        "请到「我的 → 通话录音」确认系统电话已开自动录音"

                systemFile == null && logResult != null &&
                    logResult.answered &&
                    SystemCallRecordingGuide.isKnownSupported() &&
                    (SystemCallRecordingFinder.hasPermission(ctx) || SystemCallRecordingFinder.hasAllFilesAccess()) ->
                    if (recordingFile != null) {
                        "未读到系统通话录音，本通录音可能听不清对方，建议到「我的 → 通话录音」开启系统自动录音"
                    } else {
                        "未读到系统通话录音，本通按缺录音处理，请到「我的 → 通话录音」开启系统自动录音"
                    }

                recordingFile != null -> null
                !SystemCallRecordingFinder.hasPermission(ctx) -> "未授予「音乐和音频」权限，读不到系统通话录音，本通按缺录音处理"
                controller?.droppedSilent == true &&
                    !CallRecordAccessibilityService.isEnabled(ctx) ->
                    "通话接通后录音被系统屏蔽，请到「我的 → 通话录音」开启系统自动录音或无障碍录音"

                controller?.droppedSilent == true ->
                    "已开启无障碍服务但录音仍被系统屏蔽，本机暂无法录通话，本通按缺录音处理"

                controller == null -> "录音未启动，本通按缺录音处理"
                !controller.wasStarted() -> "录音未启动，请检查麦克风权限"
                else -> "录音失败，本通按缺录音处理"
            }

            val answered = logResult?.answered
            val talk = logResult?.durationSeconds
            // Ring time is the session time minus talk time, never below zero. Example: a 40 s
            // session with 25 s of talk gives 15 s of ring. An unanswered or unknown call counts
            // all 40 s as ring.
            val ring = if (logResult != null) {
                if (logResult.answered) maxOf(sessionSeconds - logResult.durationSeconds, 0) else maxOf(sessionSeconds, 0)
            } else {
                maxOf(sessionSeconds, 0)
            }
            // The source tells the server whether the numbers came from the call log or only from
            // the telephony state times.
            val source = if (logResult != null) "CALL_LOG" else "TELEPHONY_FALLBACK"
            val evidenceJson = JSONObject().apply {
                put("source", source)
                put("answered", answered)
                put("ringSeconds", ring)
                put("talkSeconds", talk)
                put("sessionSeconds", timeline.sessionSeconds)
                put("offhookAt", timeline.offhookAt)
                put("idleAt", timeline.idleAt)
                if (logResult != null) {
                    put("callLogDuration", logResult.durationSeconds)
                    put("callLogDate", logResult.dateMillis)
                }
                put("recordingSource", recordingSource)
                put("recordingHeadset", headset)
                put("recordingSystemExpected", systemExpected)
                put("recordingWaitMs", systemWaitMs)
                put("deviceBrand", DeviceInfo.brand)
                put("deviceModel", DeviceInfo.model)
                put("osVersion", DeviceInfo.osVersion)
                put("appVersion", DeviceInfo.appVersion)
            }.toString()

            val cdr = CallCdrSyncReq(
                taskId = taskId,
                recordId = recordId ?: activeRecordId,
                answered = answered,
                ringSeconds = ring,
                talkSeconds = talk,
                source = source,
                rawJson = evidenceJson,
                deviceBrand = DeviceInfo.brand,
                deviceModel = DeviceInfo.model,
                osVersion = DeviceInfo.osVersion,
                appVersion = DeviceInfo.appVersion,
            )
            // A CDR failure only shows a message. Upload and marking still go ahead.
            runCatching { repo.syncCdr(cdr) }
                .onFailure { e -> toast("通话时长回传失败：${(e as? Exception)?.let { err(it) } ?: e.message ?: "未知错误"}") }

            if (recordingFile != null) {
                // Upload errors are ignored, and the local file is deleted either way.
                runCatching { withContext(Dispatchers.IO) { repo.uploadRecording(taskId, recordingFile) } }
                recordingFile.delete()
            }

            val manualChoice = pendingManualResult
            // Read and cleared here, so the finally block's reset cannot lose a choice that has
            // not yet been applied.
            pendingManualResult = null
            when {
                manualChoice != null -> {
                    try {
                        repo.markResult(taskId, manualChoice)
                        val markedRecordId = recordId ?: activeRecordId
                        activeRecordId = null
                        AppLog.i(TAG, "通话中手选已标记 task=$taskId result=$manualChoice record=$markedRecordId")
                        clearDialState()
                        _ui.update {
                            it.copy(
                                dialing = false,
                                calling = false,
                                lastAnswered = null,
                                cdrReady = false,
                                lastTalkSeconds = null,
                            )
                        }
                        toast(listOf("已标记", recordingNote).filterNotNull().joinToString("；"))
                        openPostCall(markedRecordId)
                        refreshWorkbench()
                    } catch (e: Exception) {
                        AppLog.w(TAG, "通话中手选标记失败 task=$taskId result=$manualChoice", e)
                        // If the manual mark fails, the task is hung up on the server and cdrReady
                        // is set with the read talk time, so the operator can choose a result
                        // again.
                        runCatching { repo.hangup(taskId) }
                        clearDialState()
                        _ui.update {
                            it.copy(
                                dialing = false,
                                calling = false,
                                lastAnswered = answered,
                                lastTalkSeconds = talk,
                                cdrReady = true,
                            )
                        }
                        toast(err(e))
                    }
                }

                else -> {
                    // The automatic result is requested only with call-log data. Telephony-only
                    // data always leaves the choice to the operator.
                    val auto: CallAutoResultResp? = if (logResult != null) {
                        runCatching {
                            repo.autoResult(
                                CallAutoResultReq(
                                    taskId = taskId,
                                    recordId = recordId ?: activeRecordId,
                                    answered = answered,
                                    ringSeconds = ring,
                                    talkSeconds = talk,
                                    source = source,
                                    rawJson = evidenceJson,
                                ),
                            )
                        }.onFailure { e ->
                            AppLog.w(TAG, "autoResult 失败 task=${timeline.taskId}", e)
                        }.getOrNull()
                    } else {
                        null
                    }

                    AppLog.i(
                        TAG,
                        "收口 task=$taskId source=$source answered=$answered talk=$talk auto=${auto?.result} recording=${recordingFile != null}",
                    )
                    if (auto != null) {
                        // The server's record id wins, then the timeline's, then activeRecordId,
                        // for the post-call card.
                        val autoRecordId = auto.recordId ?: recordId ?: activeRecordId
                        activeRecordId = null
                        _ui.update {
                            it.copy(
                                dialing = false,
                                calling = false,
                                lastAnswered = answered,
                                lastTalkSeconds = talk,
                                cdrReady = false,
                            )
                        }
                        val alertText = auto.hint
                            ?: "已自动记录为「${CallResultLabels.resultText(auto.result)}」"
                        toast(listOf(alertText, recordingNote).filterNotNull().joinToString("；"))
                        openPostCall(autoRecordId)
                        refreshWorkbench()
                    } else {
                        // With no automatic result, cdrReady = true leaves the result choice to
                        // the user.
                        runCatching { repo.hangup(taskId) }
                        _ui.update {
                            it.copy(
                                dialing = false,
                                calling = false,
                                lastAnswered = answered,
                                lastTalkSeconds = talk,
                                cdrReady = true,
                            )
                        }
                        // Message for a manual choice: talk time when known, otherwise why it is
                        // missing. A missing call-log permission adds the settings hint.
                        val resultText = if (talk != null) {
                            if (talk > 0) "通话已结束，接通 ${talk}s，请选择结果" else "通话已结束，未接通，请选择结果"
                        } else if (!CallLogReader.hasPermission(ctx)) {
                            "通话已结束，但未授予「通话记录」权限，读不到通话时长，无法标记「接通完毕」。" +
                                PERMISSION_HINT
                        } else {
                            "通话已结束，但通话记录里没找到这通电话，读不到通话时长，请选择结果"
                        }
                        toast(listOf(resultText, recordingNote).filterNotNull().joinToString("；"))
                    }
                }
            }
        } finally {
            // Always runs, so a failure partway through still frees the tracker, recorder, hangup
            // and manual-result flags and the evidence lock for the next call.
            tracker?.release()
            tracker = null
            recorder = null
            hangingUp = false
            callEnding = false
            pendingManualResult = null
            evidenceBusy.set(false)
        }
    }

    // Tears down the current call session; keepBusy leaves the evidence lock held.
    private fun releaseCallSession(keepBusy: Boolean = false) {
        // Only session objects and flags are reset here. pendingDial and unplacedDial are left for
        // clearDialState.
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

    /**
     * Stops the download and releases the call session before the scope is cancelled.
     */
    override fun onCleared() {
        downloadJob?.cancel()
        apkUpdater.cancel()
        releaseCallSession()
        super.onCleared()
    }

    internal fun err(e: Exception): String = e.toUserMessage()

    // If the call is not picked up within 15s, treat the dial as never placed by the system.
    private fun startDialWatchdog() {
        // Any earlier watchdog is cancelled first. If calling is still false when time runs out,
        // the pending dial becomes redialable and dialing is cleared; the tracker session stays.
        cancelDialWatchdog()
        dialWatchdog = viewModelScope.launch {
            delay(DIAL_WATCHDOG_MS)
            if (_ui.value.calling) return@launch
            AppLog.w(TAG, "15s 内未摘机，判定系统没拉起通话 task=${pendingDial?.taskId}")
            unplacedDial = pendingDial
            _ui.update { it.copy(dialing = false) }
            toast("系统没有拉起通话，可再点「拨号」重试，或标记结果后接下一单")
        }
    }

    private fun cancelDialWatchdog() {
        dialWatchdog?.cancel()
        dialWatchdog = null
    }

    /**
     * Clears both dial records and the watchdog. Session objects and dialSubscriptionId are not
     * touched.
     */
    private fun clearDialState() {
        cancelDialWatchdog()
        pendingDial = null
        unplacedDial = null
    }

    /**
     * Creates the ViewModel with the given application and repository for whichever class is
     * requested. The unchecked cast assumes it is only asked for AppViewModel.
     */
    class Factory(
        private val app: Application,
        private val repo: AppRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AppViewModel(app, repo) as T
    }
}
