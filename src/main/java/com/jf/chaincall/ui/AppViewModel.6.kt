package com.jf.chaincall.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.SmsWorkbenchTask
import com.jf.chaincall.device.DeviceLineStore
import com.jf.chaincall.log.AppLog
import com.jf.chaincall.sms.PendingSmsStore
import com.jf.chaincall.sms.SmsAutoSender
import com.jf.chaincall.sms.SmsFromLine
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AppRepository(app)
    private val lineStore = DeviceLineStore(app)
    private val pendingSms = PendingSmsStore(app)

    private val _ui = MutableStateFlow(UiState())

    /** 当前短信单发送所用的线路。 */
    private var smsTaskLine: SmsFromLine? = null

    /** 请求发送短信单（拉取后或重试时）。 */
    private val _smsSendRequest = MutableSharedFlow<SmsWorkbenchTask>(extraBufferCapacity = 1)

    /** 请求拉起系统短信（失败兜底）。 */
    private val _smsComposeRequest = MutableSharedFlow<SmsComposeRequest>(extraBufferCapacity = 1)

    fun pullSms() {
        if (!_ui.value.online) {
            toast("请先启动接单")
            return
        }
        val state = _ui.value
        // Only one task, call or SMS, may be held at a time.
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
                            acquiredText = "已接单，准备发送…",
                        )
                    }
                    // Emitted after the state update, so whoever handles the request already sees
                    // smsTask set.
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
        // The active line takes precedence over the stored one.
        val line = _ui.value.activeLine ?: lineStore.get() ?: run {
            toast("请先启用本机线路")
            openLinePicker()
            return
        }

        val sendLine = SmsFromLine(
            subscriptionId = line.subscriptionId,
            lineMobile = line.lineMobile,
            simSlot = line.simSlot,
        )
        // Remembered so a composer fallback for this task uses the same line as the failed
        // attempt.
        smsTaskLine = sendLine
        _ui.update {
            it.copy(
                smsSending = true,
                acquiredText = "发送中…如弹出系统验证框，请按框内显示的数字输入",
                smsResultUnknown = false,
                smsOutcome = null,
                smsFailed = null,
                smsViaComposer = false,
            )
        }
        // The task and its line are saved before the send starts.
        pendingSms.saveTask(taskId, sendLine)

        viewModelScope.launch {
            // An ack failure is ignored, so the send still goes ahead.
            runCatching { repo.smsSendAck(taskId) }

            SmsAutoSender.send(
                getApplication(),
                taskId,
                to,
                body,
                line.subscriptionId,
                { outcome -> onSmsTaskLateResult(taskId, outcome) },
            ) { outcome ->
                when {
                // An unknown result is neither reported nor held as a failure. It stays open until
                // onSmsTaskLateResult or confirmSmsTaskSent settles it.
                outcome.unknown -> {
                    _ui.update {
                        it.copy(
                            smsSending = false,
                            smsResultUnknown = true,
                            acquiredText = "系统还没返回发送结果",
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

    private fun holdSmsTaskFailure(taskId: Long, outcome: SmsAutoSender.SendOutcome) {
        AppLog.i("Workbench", "短信单发送失败，等话务员处理 task=$taskId code=${outcome.sendStatusCode}")
        _ui.update {
            it.copy(
                smsSending = false,
                smsResultUnknown = false,
                smsViaComposer = false,
                smsFailed = outcome,
                acquiredText = "发送失败：${outcome.failReason.orEmpty()}",
            )
        }
    }

    /** 结果未知期间才收到的系统回执。 */
    private fun onSmsTaskLateResult(taskId: Long, outcome: SmsAutoSender.SendOutcome) {
        val state = _ui.value
        // A late receipt counts only while this same task is still waiting with an unknown result.
        // An operator confirmation, a switch to the system composer or a new send attempt all
        // clear or set these flags, and the stale receipt is then dropped.
        if (state.smsTask?.taskId != taskId || !state.smsResultUnknown || state.smsViaComposer || state.smsSending) {
            return
        }
        AppLog.i("Workbench", "短信单迟到回执 task=$taskId result=${outcome.result}")
        if (outcome.result == 1) reportSmsTask(taskId, outcome) else holdSmsTaskFailure(taskId, outcome)
    }

    /** 话务员手动确认短信单是否已发出，据此上报或转为失败。 */
    fun confirmSmsTaskSent(sent: Boolean) {
        val task = _ui.value.smsTask
        val taskId = task?.taskId ?: return
        // Confirmation applies only while the result is unknown. Once a report or failure has been
        // recorded, repeated taps do nothing.
        if (!_ui.value.smsResultUnknown) return
        AppLog.i("Workbench", "话务员确认短信单 task=$taskId sent=$sent composer=${_ui.value.smsViaComposer}")
        val outcome = confirmedOutcome(sent, _ui.value.smsViaComposer)
        if (sent) reportSmsTask(taskId, outcome) else holdSmsTaskFailure(taskId, outcome)
    }

    fun retrySmsTaskSend() {
        val task = _ui.value.smsTask ?: return
        // Retry is allowed only after a recorded failure and never while a send is in flight.
        if (_ui.value.smsFailed == null || _ui.value.smsSending) return
        AppLog.i("Workbench", "短信单重新发送 task=${task.taskId}")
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
        // Falls back to the active or stored line when no send was attempted. The id may still be
        // null.
        val subId = smsTaskLine?.subscriptionId ?: (_ui.value.activeLine ?: lineStore.get())?.subscriptionId
        _smsComposeRequest.tryEmit(
            SmsComposeRequest(
                followUp = false,
                id = taskId,
                to = to,
                body = body,
                subscriptionId = subId,
            ),
        )
    }

    fun giveUpSmsTask() {
        val task = _ui.value.smsTask ?: return
        val taskId = task.taskId ?: return
        val fail = _ui.value.smsFailed ?: return
        if (_ui.value.smsSending) return
        AppLog.i("Workbench", "话务员放弃短信单 task=$taskId code=${fail.sendStatusCode}")
        // Giving up reports the held failure outcome, so the task is closed with the failed result
        // rather than resent.
        reportSmsTask(taskId, fail)
    }

    /** 系统信息界面是否成功拉起的回调。 */
    fun onSmsComposerOpened(req: SmsComposeRequest, opened: Boolean) {
        if (!opened) {
            toast("无法打开系统「信息」")
            return
        }
        AppLog.i("Workbench", "已改用系统信息 followUp=${req.followUp} id=${req.id}")
        if (req.followUp) {
            pendingSms.saveFollowUp(req.id, req.subscriptionId)
            updatePostCall(req.id) {
                it.copy(
                    viaComposer = true,
                    resultUnknown = true,
                )
            }
        } else {
            val task = _ui.value.smsTask
            // A composer result for a task that is no longer current leaves the state unchanged.
            if (task?.taskId == req.id) {
                _ui.update {
                    it.copy(
                        smsFailed = null,
                        smsViaComposer = true,
                        smsResultUnknown = true,
                        acquiredText = "已打开系统「信息」",
                    )
                }
            }
        }
    }

    private companion object
}
