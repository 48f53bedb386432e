package com.jf.chaincall.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jf.chaincall.data.AppRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(
    application: Application,
    private val repo: AppRepository,
) : AndroidViewModel(application) {

    private val _ui = MutableStateFlow(UiState())
    private var pendingGoOnlineAfterLine = false

    /* ---------- 工作台 ---------- */

    fun refreshWorkbench() {
        viewModelScope.launch {
            // A failure in currentTask, bizTypes or summary skips the whole state update and only
            // shows a toast.
            try {
                val t = repo.currentTask()
                val bizTypes = repo.bizTypes()
                val summary = repo.summary()
                // Shift status may fail without aborting the refresh; online and shiftText then
                // keep their previous values.
                val status = runCatching { repo.shiftStatus() }.getOrNull()
                // 短信接单
                val sms = runCatching { repo.smsCurrent() }
                val smsTask = sms.getOrNull()
                val stock = runCatching { repo.smsStock() }.getOrElse { emptyList() }
                _ui.update {
                    it.copy(
                        task = t,
                        bizTypes = bizTypes,
                        summary = summary,
                        online = status?.onShift ?: it.online,
                        shiftText = status?.let { st ->
                            if (st.onShift) "接单中·在线" else "未接单"
                        } ?: it.shiftText,
                        smsTask = smsTask,
                        smsStock = stock,
                    )
                }
                // The SMS task is restored only when the fetch succeeded, so a failed fetch (which
                // also leaves smsTask null) is not treated as having no task.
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

    fun toggleOnline() {
        val target = !_ui.value.online
        // Only going offline is blocked while a voice or SMS task with a taskId is active; going
        // online is never blocked here.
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

    /* ---------- 线路选择 ---------- */

    /** 同步线路后打开线路弹窗。 */
    fun openLinePicker() {
        viewModelScope.launch {
            pendingGoOnlineAfterLine = false
            syncAndLoadLines()
            // The modal opens only after the line sync finishes.
            _ui.update {
                it.copy(showLinesModal = true)
            }
        }
    }

    fun dismissLinePicker() {
        pendingGoOnlineAfterLine = false
        _ui.update { it.copy(showLinesModal = false) }
    }

    fun refreshDeviceLines() {
        viewModelScope.launch { syncAndLoadLines() }
    }

}
