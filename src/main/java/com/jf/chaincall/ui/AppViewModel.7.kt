package com.jf.chaincall.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.SmsResultReq
import com.jf.chaincall.device.DeviceLineStore
import com.jf.chaincall.log.AppLog
import com.jf.chaincall.sms.PendingSmsStore
import com.jf.chaincall.sms.SmsAutoSender
import com.jf.chaincall.sms.SmsFromLine
import com.jf.chaincall.util.PhoneNumbers
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var smsTaskLine: SmsFromLine? = null
    private var unplacedDial: UnplacedDial? = null

    private var lastDialFallback: Boolean? = null
    private val _ui = MutableStateFlow(UiState())
    private val repo = AppRepository(application.applicationContext)
    private val lineStore = DeviceLineStore(application.applicationContext)
    private val pendingSms = PendingSmsStore(application.applicationContext)

    /**
     * Does nothing unless there is an SMS task and an outcome whose earlier report failed.
     */
    fun retrySmsTaskReport() {
        val taskId = _ui.value.smsTask?.taskId ?: return
        val outcome = _ui.value.smsUnreported ?: return
        reportSmsTask(taskId, outcome)
    }

    private fun reportSmsTask(taskId: Long, outcome: SmsAutoSender.SendOutcome) {
        // Prefer the line captured for this SMS task, then the active or stored line; if none
        // exists the report goes out without line fields.
        val line = smsTaskLine ?: (_ui.value.activeLine ?: lineStore.get())?.let {
            SmsFromLine(it.subscriptionId, it.lineMobile, it.simSlot)
        }
        // Set before the request so the UI shows reporting and drops the confirm prompt while it
        // runs.
        _ui.update {
            it.copy(
                smsReporting = true,
                smsExecuting = false,
                smsConfirm = null,
            )
        }
        viewModelScope.launch {
            try {
                // rawRespJson wraps the status code, e.g. USER_CONFIRMED_SENT becomes
                // {"code":"USER_CONFIRMED_SENT"}.
                repo.smsResult(
                    SmsResultReq(
                        taskId = taskId,
                        finalResult = outcome.result,
                        finalReasonCode = outcome.sendStatusCode,
                        failReason = outcome.failReason,
                        rawRespJson = """{"code":"${outcome.sendStatusCode}"}""",
                        subscriptionId = line?.subscriptionId,
                        lineMobile = line?.mobile,
                        simSlot = line?.simSlot,
                    ),
                )
                // The task line and pending task are cleared only after the server accepts the
                // result.
                smsTaskLine = null
                pendingSms.clearTask()
                // Result 1 is sent and 2 is a failed send; any other value is shown as unable to
                // send.
                val text = when (outcome.result) {
                    1 -> "发送成功，已计佣"
                    2 -> "发送失败：${outcome.failReason.orEmpty()}"
                    else -> "无法发送：${outcome.failReason.orEmpty()}"
                }
                _ui.update {
                    it.copy(
                        smsPending = null,
                        smsReporting = false,
                        smsStatusText = text,
                        smsUnreported = null,
                        smsAwaitingConfirm = false,
                    )
                }
                toast(_ui.value.smsStatusText ?: "已回传")
                refreshWorkbench()
            } catch (e: Exception) {
                AppLog.w("Workbench", "短信单回传失败 task=$taskId", e)
                // Keeping the outcome in smsUnreported lets retrySmsTaskReport resend the same
                // result.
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
     * Maps the operator's confirmation to result 1 or 2, and the prefix records the source, e.g.
     * COMPOSER_CONFIRMED_NOT_SENT.
     */
    private fun confirmedOutcome(sent: Boolean, viaComposer: Boolean = false): SmsAutoSender.SendOutcome {
        val prefix = if (viaComposer) "COMPOSER" else "USER"
        return if (sent) {
            SmsAutoSender.SendOutcome(1, "${prefix}_CONFIRMED_SENT", null)
        } else {
            SmsAutoSender.SendOutcome(2, "${prefix}_CONFIRMED_NOT_SENT", "话务员确认未发出")
        }
    }

    fun dial() {
        val taskId = _ui.value.task?.taskId ?: return toast("无当前任务")
        // Ignores taps while a call is being set up or is in progress.
        if (_ui.value.calling || _ui.value.dialing) return
        val unplaced = unplacedDial
        if (unplaced != null && unplaced.taskId == taskId) {
            // 同一任务还有未拉起的一通时只重新拉起它，不再走 placeDial。
            AppLog.i("Workbench", "重拨未拉起的一通 task=$taskId record=${unplaced.recordId}")
            relaunchUnplaced(unplaced)
            return
        }
        placeDial(null)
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

    fun confirmDial() {
        val picker = _ui.value.dialPicker ?: return
        val chosen = picker.options.firstOrNull { it.lineNumberId == picker.selectedId } ?: return
        _ui.update { it.copy(dialPicker = null) }
        placeDial(chosen)
    }

    private fun placeDial(chosen: DialNumberOption?) {
        val state = _ui.value
        val task = state.task ?: return toast("无当前任务")
        val taskId = task.taskId ?: return toast("无当前任务")
        val line = state.activeLine ?: lineStore.get()
        val chosenDeviceLine = chosen?.deviceLine
        // A number chosen in the picker overrides the active line field by field, and only its
        // mobile is normalized.
        val deviceSubId = chosenDeviceLine?.subscriptionId ?: line?.subscriptionId
        val deviceMobile = if (chosenDeviceLine != null) {
            PhoneNumbers.normalize(chosenDeviceLine.lineMobile)
        } else {
            line?.lineMobile
        }
        val simSlot = if (chosenDeviceLine != null) chosenDeviceLine.simSlot else line?.simSlot
        // Without a subscription id there is no SIM to call from, so the user is sent to the line
        // picker.
        if (deviceSubId == null) {
            toast("请先启用本机线路")
            openLinePicker()
            return
        }
        // Checked again because confirmDial reaches here without the check in dial.
        if (_ui.value.calling || _ui.value.dialing) return
        viewModelScope.launch {
            _ui.update { it.copy(dialFallback = false, dialing = true) }
            try {
                lastDialFallback = null
                val r = repo.dial(taskId, deviceSubId, deviceMobile, simSlot, false, chosen?.lineNumberId)
                // Prefer the number the server returned, then the task's own; a blank number
                // counts as missing.
                val tel = r.mobile?.takeIf { it.isNotBlank() } ?: task.mobile?.takeIf { it.isNotBlank() }
                if (tel.isNullOrBlank()) {
                    _ui.update { it.copy(dialFallback = false, dialing = false) }
                    toast("缺少可拨号码，请刷新任务后重试")
                    return@launch
                }
                _ui.update {
                    it.copy(
                        task = it.task?.copy(mobile = tel),
                        error = null,
                        lastCall = null,
                        callEnded = false,
                        dialNotice = null,
                    )
                }
                // Keeping the record id lets dial relaunch an unplaced call without a second
                // server dial.
                launchLocalCall(UnplacedDial(taskId, r.recordId, tel, deviceSubId))
            } catch (e: CancellationException) {
                _ui.update { it.copy(dialing = false) }
                throw e
            } catch (e: Exception) {
                AppLog.w("Workbench", "后端 dial 失败 task=$taskId", e)
                _ui.update { it.copy(dialing = false) }
                toast(err(e))
            }
        }
    }

}
