package com.jf.chaincall.ui

import android.Manifest
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jf.chaincall.call.CallHangupListenerService
import com.jf.chaincall.call.CallStateTracker
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.log.AppLog
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private companion object

    val repo = AppRepository()
    val _ui = MutableStateFlow(UiState())
    /**
     * One buffer slot lets tryEmit succeed while the collector is still busy; a second request
     * made before that slot drains makes tryEmit return false.
     */
    private val _dialRequest = MutableSharedFlow<DialPlaceRequest>(extraBufferCapacity = 1)
    private val _hangupRequest = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private val _hangupAccessRequest = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private var tracker: CallStateTracker? = null

    private var dialSubscriptionId: Long? = null

    private var activeRecordId: Long? = null

    private var callEnding = false

    private var hangingUp = false

    private var hangupFallbackJob: Job? = null

    private var lastDialFallback: Boolean? = null

    private var pendingDial: UnplacedDial? = null

    private var unplacedDial: UnplacedDial? = null

    private var pendingManualResult: Int? = null

    fun onDialPlaced(fallback: Boolean) {
        AppLog.i("Workbench", "startActivity 已返回 fallback=$fallback，等待摘机")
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
        val pending = pendingDial
        AppLog.w("Workbench", "本机拨号未发出 task=${pending?.taskId}")
        cancelDialWatchdog()
        tracker?.arm()
        // Returns before saving the retry record, so an answered call is settled by the normal
        // path.
        if (_ui.value.calling) return  // 已进入通话则由通话正常结算，不引导重拨
        unplacedDial = pendingDial
        _ui.update { it.copy(calling = false, dialing = false) }
    }

    private fun relaunchUnplaced(unplaced: UnplacedDial) {
        // 用户点重拨：重置降级标记，按刚才捕获的号码/卡重新发起一次。
        lastDialFallback = null
        launchLocalCall(unplaced)
    }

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
            "Workbench",
            "请求本机拨号 task=${dial.taskId} record=${dial.recordId} to=${AppLog.maskMobile(dial.mobile)} sub=${dial.subscriptionId} collectors=$collectors"
        )
        // A shared flow with no subscribers still accepts tryEmit and simply drops the value, so
        // the subscriber count is checked first; otherwise a lost request would look as if it had
        // started.
        val started = collectors > 0 && _dialRequest.tryEmit(request)
        if (!started) {
            // 拨号请求没有收集者（首页不在前台）→ 拨号未发起。
            // 清掉 dialing，保留待拨记录让用户回首页点重拨。
            AppLog.w("Workbench", "拨号请求没人接收，首页不在前台")
            // The retry record was cleared at the start of this method; restore it so the home
            // screen can redial.
            unplacedDial = dial
            _ui.update { it.copy(dialing = false) }
            toast("请回到首页再点拨号")
        }
    }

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
        // The flag is raised before emitting so that a repeat tap is rejected. If the buffer is
        // full, nothing was sent, so the flag is lowered again. Otherwise it stays raised until
        // onHangupAborted or onLocalHangupAttempted runs.
        if (!_hangupRequest.tryEmit(Unit)) hangingUp = false
    }

    fun onHangupAborted() {
        hangingUp = false
    }

    fun onLocalHangupAttempted(localEnded: Boolean) {
        hangingUp = false
        val ctx = getApplication<Application>()
        // Only one finalize timer may be pending; a newer hangup attempt replaces the older timer.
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
        // This is refused only once cdrReady is true and talk time is null or at most zero; before
        // cdrReady the mark passes unchecked.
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
                    // Prefers the active record, then the retry record, then the pending dial; it
                    // is null when none exists.
                    val recordId = activeRecordId ?: unplacedDial?.recordId ?: pendingDial?.recordId
                    AppLog.i("Workbench", "手动标记 task=$taskId result=$result record=$recordId")
                    releaseCallSession()
                    clearDialState()
                    _ui.update {
                        it.copy(
                            callStartedAt = null,
                            calling = false,
                            dialing = false,
                            lastTalkSeconds = null,
                            talkEndsAt = null,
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
        // Only one manual result is held at a time; a second one is refused until the hangup path
        // clears it.
        if (pendingManualResult != null) {
            toast("正在挂断并标记")
            return
        }
        pendingManualResult = result
        // No hangup is sent while the call is ending; the stored result waits until the recording
        // has been read.
        if (callEnding) {
            AppLog.i("Workbench", "收口中手选 result=$result，读完录音后标记 task=$taskId")
            toast("通话已结束，正在读取录音，读完后自动标记")
            return
        }
        AppLog.i("Workbench", "通话中手选 result=$result，先挂断本机 task=$taskId")
        toast("正在挂断并标记")
        hangup()
    }

}
