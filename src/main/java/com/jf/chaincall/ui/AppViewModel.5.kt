package com.jf.chaincall.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.DeviceLineItem
import com.jf.chaincall.device.ActiveDeviceLine
import com.jf.chaincall.device.DeviceIds
import com.jf.chaincall.device.DeviceLineScanner
import com.jf.chaincall.device.DeviceLineStore
import com.jf.chaincall.log.AppLog
import com.jf.chaincall.util.PhoneNumbers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AppRepository(app)
    private val lineStore = DeviceLineStore(app)

    private val _ui = MutableStateFlow(UiState())

    private val _message = MutableStateFlow("")
    val message: StateFlow<String> = _message

    private companion object

    private suspend fun refreshActiveLine() {
        // Any failure is swallowed, so the UI keeps whatever line it showed before.
        runCatching {
            val deviceCode = DeviceIds.deviceCode(getApplication())
            val server = repo.currentDeviceLine(deviceCode)
            // The server's line wins; the stored line is used only when the server returns nothing
            // or toActive rejects its item.
            val active = server?.toActive(deviceCode)
                ?: lineStore.get()
            active?.let { lineStore.save(it) }
            _ui.update {
                it.copy(
                    line = active,
                    lineHint = lineHint(active),
                )
            }
        }
    }

    private fun lineHint(active: ActiveDeviceLine?): String? {
        if (active == null) return null
        val loginMobile = repo.savedMobile().orEmpty()
        // simSlot is zero-based: slot 0 shows as 卡1, and a null slot shows 卡?.
        val slot = active.simSlot?.let { "卡${it + 1}" } ?: "卡?"
        val lineText = "当前线路 ${active.lineMobileMasked ?: PhoneNumbers.mask(active.lineMobile)}（$slot）"
        // The mismatch note appears only when a login mobile is saved; a blank one skips the
        // comparison.
        return if (loginMobile.isNotBlank() && !PhoneNumbers.same(loginMobile, active.lineMobile)) {
            "$lineText · 与登录号不同"
        } else {
            lineText
        }
    }

    private fun DeviceLineItem.toActive(deviceCode: String): ActiveDeviceLine? {
        // Returns null when the item has no subscription id or its line mobile fails validation,
        // which sends the caller to the stored line.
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

    fun confirmForceOff() {
        viewModelScope.launch {
            try {
                val r = repo.shiftOff(force = true)
                // Shift state is re-read from the server rather than taken from the force-off
                // response.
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
        _ui.update { it.copy(showForceOffConfirm = false) }
    }

    fun pull() {
        // A pull is refused while offline, while an SMS task is open, or while the last call's
        // attached SMS is unconfirmed or still sending.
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
                if (r.taskId != null) {
                    AppLog.i(
                        "Workbench",
                        "拉到外呼单 task=${r.taskId} 上一通 calling=${_ui.value.calling} " +
                            "dialing=${_ui.value.dialing} postCall=${_ui.value.postCall?.recordId}",
                    )
                    // The previous call's session and dial state are released before the new task
                    // replaces them, and the reset fields stop its result or polling from carrying
                    // over.
                    releaseCallSession()
                    clearDialState()
                    _ui.update {
                        it.copy(
                            dialTask = r,
                            dialReady = false,
                            calling = false,
                            postCall = null,
                            connectSession = null,
                            pollingResult = false,
                            callResult = null,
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

}
