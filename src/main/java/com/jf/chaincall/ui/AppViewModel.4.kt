package com.jf.chaincall.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.DeviceLineActivateReq
import com.jf.chaincall.data.net.DeviceLineSyncLine
import com.jf.chaincall.data.net.DeviceLineSyncReq
import com.jf.chaincall.device.DeviceIds
import com.jf.chaincall.device.DeviceLineScanner
import com.jf.chaincall.device.DeviceLineStore
import com.jf.chaincall.util.PhoneNumbers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private companion object

    val _ui = MutableStateFlow(UiState())
    val userMgr = UserManager(application)

    val repo = AppRepository(
        api = RetrofitProvider.createForegroundApi(userMgr),
        userMgr = userMgr,
    )

    private val lineStore = DeviceLineStore(application)

    fun activateDeviceLine(subscriptionId: Long, lineMobile: String) {
        viewModelScope.launch {
            setLoading(true)
            try {
                val dc = DeviceIds.deviceCode(getApplication())
                val item = repo.activateDeviceLine(
                    DeviceLineActivateReq(dc, subscriptionId, lineMobile)
                )
                // When no usable line comes back, this throws into the catch below, which shows
                // the error as a toast.
                val active = toActive(item, dc) ?: error("启用失败")
                lineStore.save(active)
                _ui.update {
                    it.copy(
                        showLinePicker = false,
                        activeLine = active,
                        lineHint = lineHint(active),
                    )
                }
                toast("已启用线路 ${active.lineMobileMasked ?: active.lineMobile}")
                // This resumes a go-online request that was waiting for a line. The flag is
                // cleared first so it runs only once.
                if (pendingGoOnlineAfterLine) {
                    pendingGoOnlineAfterLine = false
                    doShiftOn()
                }
            } catch (e: Exception) {
                toast(err(e))
            } finally {
                setLoading(false)
            }
        }
    }

    var pendingGoOnlineAfterLine = false

    suspend fun doShiftOn() {
        val status = repo.shiftOn()
        // A failed heartbeat does not stop going online.
        runCatching { repo.heartbeat() }
        applyShift(status)
        toast("已启动接单")
    }

    suspend fun ensureActiveLineOrShowPicker(): Boolean {
        val ctx = getApplication<Application>()
        if (!DeviceLineScanner.hasPhonePermission(ctx)) {
            _ui.update { it.copy(showLinePicker = true, scannedLines = emptyList()) }
            toast("请先授予电话权限以识别 SIM")
            return false
        }
        // The sync must finish before the active line is read, since it rewrites activeLine.
        syncAndLoadLines()
        val active = _ui.value.activeLine
        if (active != null && DeviceLineScanner.isValidLineMobile(active.lineMobile)) {
            return true
        }
        _ui.update { it.copy(showLinePicker = true) }
        toast("请先选用本机线路")
        return false
    }

    private suspend fun syncAndLoadLines() {
        val ctx = getApplication<Application>()
        val dc = DeviceIds.deviceCode(ctx)
        // Scanning the SIMs runs on the IO dispatcher.
        val scanned = withContext(Dispatchers.IO) { DeviceLineScanner.scan(ctx) }
        val syncLines = scanned.map {
            DeviceLineSyncLine(
                subscriptionId = it.subscriptionId,
                simSlot = it.simSlot,
                carrierName = it.carrierName,
                lineMobile = it.lineMobile?.let { num -> PhoneNumbers.normalize(num) },
                source = "SYSTEM",
            )
        }
        val synced = repo.syncDeviceLines(DeviceLineSyncReq(dc, syncLines))
        // The line flagged active in the sync reply wins. Otherwise the current line is fetched,
        // and a failure there counts as none.
        var active = synced.firstOrNull { it.active == true }
            ?: runCatching { repo.currentDeviceLine(dc) }.getOrNull()
        val activeEntity = active?.let { toActive(it, dc) }
        if (activeEntity != null) {
            lineStore.save(activeEntity)
        } else if (active != null) {
            lineStore.clear()
        }
        // A line the server reports but that cannot be converted leaves nothing to show. The
        // stored line is used only when the server reported no active line at all.
        val resolved = activeEntity ?: if (active == null) lineStore.get() else null
        _ui.update {
            it.copy(
                activeLine = resolved,
                lineHint = lineHint(resolved),
                scannedLines = synced,
            )
        }
    }

}
