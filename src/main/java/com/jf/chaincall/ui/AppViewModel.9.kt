package com.jf.chaincall.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.device.DeviceLineStore
import com.jf.chaincall.log.AppLog
import com.jf.chaincall.sms.PendingSmsStore
import com.jf.chaincall.sms.SmsAutoSender
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(
    application: Application,
    private val repo: AppRepository,
    private val lineStore: DeviceLineStore,
    private val pendingSms: PendingSmsStore,
) : AndroidViewModel(application) {

    private companion object

    private var dialSubscriptionId: Long? = null

    private val _ui = MutableStateFlow(UiState())

    /** 通知界面发起附带短信发送。 */
    private val _followUpSmsRequest = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** 发送失败后的系统短信撰写请求。 */
    private val _smsComposeRequest = MutableSharedFlow<SmsComposeRequest>(extraBufferCapacity = 1)


    /** 打开通话后卡片并拉取附带短信。 */
    private fun openPostCall(recordId: Long?) {
        if (recordId == null) return
        _ui.update {
            it.copy(
                postCall = PostCallState(recordId = recordId, subscriptionId = dialSubscriptionId),
            )
        }
        viewModelScope.launch {
            // If the fetch fails, sms stays null and the card shows no SMS.
            val sms = runCatching { repo.followUpSms(recordId) }.getOrNull()
            updatePostCall(recordId) { it.copy(sms = sms, reported = false) }
        }
    }

    private fun updatePostCall(recordId: Long, change: (PostCallState) -> PostCallState) {
        _ui.update { state ->
            val current = state.postCall
            // Changes apply only while the card still shows this record, so a late coroutine
            // result never touches a newer card or reopens a closed one.
            if (current?.recordId == recordId) state.copy(postCall = change(current)) else state
        }
    }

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

    fun sendFollowUpSms() {
        val post = _ui.value.postCall ?: return
        if (post.smsSending || post.resultUnknown) return

        val unreported = post.unreported
        // A result that failed to report is reported again instead of resending, so the SMS is
        // never sent twice.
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
        val post = _ui.value.postCall ?: return
        val sms = post.sms ?: return
        val mobile = sms.mobile?.takeIf { it.isNotBlank() } ?: return toast("缺少号码")
        val content = sms.content?.takeIf { it.isNotBlank() } ?: return toast("缺少短信内容")
        // 优先复用拨号快照的线路，其次当前线路。
        val subscriptionId = post.subscriptionId
            ?: _ui.value.activeLine?.subscriptionId
            ?: lineStore.get()?.subscriptionId
        // This also clears any earlier unknown or composer state before a new attempt.
        updatePostCall(post.recordId) { it.copy(smsSending = true, resultUnknown = false, viaComposer = false) }
        // 先持久化待回传标记，回传成功后清除。
        pendingSms.saveFollowUp(post.recordId, subscriptionId)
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
        val current = _ui.value.postCall ?: return
        // 撰写界面发送的结果由话务员确认回传。
        if (current.recordId != postRecordId || !current.resultUnknown || current.viaComposer || current.smsSending) return
        AppLog.i("Workbench", "附带短信迟到回执 record=$postRecordId result=${outcome.result}")
        updatePostCall(postRecordId) { it.copy(resultUnknown = false) }
        reportFollowUpSms(postRecordId, outcome)
    }

    /** 未知态只允许话务员确认结果。 */
    fun confirmFollowUpSmsSent(sent: Boolean) {
        val post = _ui.value.postCall ?: return
        if (!post.resultUnknown || post.smsSending) return
        AppLog.i(
            "Workbench",
            "话务员确认附带短信 record=${post.recordId} sent=$sent composer=${post.viaComposer}",
        )
        // Confirming also clears viaComposer, so the next attempt starts in the automatic path.
        updatePostCall(post.recordId) { it.copy(resultUnknown = false, viaComposer = false) }
        reportFollowUpSms(post.recordId, confirmedOutcome(sent, post.viaComposer))
    }

    /** 发送失败后改用系统短信撰写。 */
    fun composeFollowUpSms() {
        val post = _ui.value.postCall ?: return
        if (post.smsSending || post.resultUnknown || post.unreported != null) return
        val sms = post.sms ?: return
        // The composer is offered only after the server status is "FAILED".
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
        AppLog.i("Workbench", "附带短信回传 record=$recordId sent=$sent code=${outcome.sendStatusCode}")
        // Reusing smsSending blocks dismiss, send and confirm until the report finishes.
        updatePostCall(recordId) { it.copy(smsSending = true) }
        viewModelScope.launch {
            // 回传成功后才清除待回传标记。
            try {
                val sms = repo.reportFollowUpSms(recordId, sent, outcome.failReason)
                val pending = pendingSms.followUp()
                // The marker is cleared only if it belongs to this record, so a marker saved by a
                // newer send survives.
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
}
