package com.jf.chaincall.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.device.DeviceLineStore
import com.jf.chaincall.log.AppLog
import com.jf.chaincall.sms.PendingSmsStore
import com.jf.chaincall.sms.SmsFromLine
import com.jf.chaincall.update.ApkUpdater
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private companion object {
        private const val TAG = "Workbench"
    }

    private val repo: AppRepository = Graph.repo(app)
    private val lineStore: DeviceLineStore = Graph.line(app)
    private val pendingSms: PendingSmsStore = Graph.pendingSms(app)
    private val apkUpdater: ApkUpdater = Graph.apk(app)
    private var smsTaskLine: SmsFromLine? = null   // 发送时绑的手机号
    private var downloadJob: Job? = null
    private var restoringFollowUp = false

    private val _ui = MutableStateFlow(UiState())

    /** 登出：清空本地登录态，并异步通知服务端登出 */
    fun logout() {
        // The token is read before clearLocalSession runs repo.logout(), so the remote logout
        // below still has it to send.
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
                repo.changePassword(oldPassword, newPassword)
                // The session is cleared only after the server accepted the change; on failure the
                // user stays logged in.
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
        downloadJob?.cancel();   apkUpdater.cancel()
        releaseCallSession()
        clearDialState()
        pendingSms.clearAll()
        smsTaskLine = null
        lineStore.clear()
        repo.logout()
        // initializing=false shows the logged-out screen directly rather than a loading state.
        _ui.value = UiState(initializing = false)
    }

    /** 恢复未确认的短信单任务：与当前任务一致时，提示用户到手机「信息」核对是否已发出 */
    private fun restorePendingSmsTask(currentTaskId: Long?) {
        val (pendingId, line) = pendingSms.task() ?: return
        // A null current task also voids the record, because the stored line must not be reused
        // for a different task.
        if (currentTaskId == null || currentTaskId != pendingId) {
            AppLog.i(TAG, "短信单待确认记录作废 pending=$pendingId current=$currentTaskId")
            pendingSms.clearTask()   // 与当前任务不符：作废记录
            return
        }
        val u = _ui.value
        // Any SMS state already on screen wins; the restore never overwrites it.
        if (u.smsSending || u.smsResultUnknown || u.smsUnreported != null || u.smsFailed != null) return
        AppLog.i(TAG, "恢复短信单确认入口 task=$pendingId")
        smsTaskLine = line   // 沿用记录中的发送号码
        _ui.update {
            it.copy(
                smsResultUnknown = true,
                smsTaskError = "上次发送后应用被关闭，没拿到结果。请到手机自带的「信息」里看这条是否已发出",
            )
        }
    }

    /** 没有填报弹窗且未在恢复中时，恢复待跟进的填报 */
    private fun restorePendingFollowUp() {
        if (_ui.value.postCall != null || restoringFollowUp) return
        val (taskId, refId) = pendingSms.followUp() ?: return
        // The flag is set before launching, so a second call made before the coroutine runs
        // returns early instead of starting a duplicate restore.
        restoringFollowUp = true
        viewModelScope.launch { restoreFollowUp(taskId, refId) }
    }

    /** 刷新钱包卡片；失败静默 */
    fun refreshWallet() {
        viewModelScope.launch {
            // On failure the previous wallet value stays shown.
            runCatching { repo.walletSummary() }.onSuccess { w -> _ui.update { it.copy(wallet = w) } }
        }
    }

}
