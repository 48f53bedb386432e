/*
 * Gives view models one object for every server call and for local login state. Most methods
 * forward to the API that RetrofitClient builds from the shared TokenStore, and a few reshape
 * their arguments or results on the way. Login and register write the returned token and mobile
 * into that store, which later calls go through. logout touches only the store, while logoutRemote
 * takes its token as an argument. uploadRecording is the one method that handles files: it
 * prepares the recording, sends it as multipart and removes any separate copy it made.
 */
package com.jf.chaincall.data

import com.jf.chaincall.call.CallRecordingNormalizer
import com.jf.chaincall.data.net.AcceptPrefInfo
import com.jf.chaincall.data.net.AcceptPrefUpdateReq
import com.jf.chaincall.data.net.AppVersionInfo
import com.jf.chaincall.data.net.BankOption
import com.jf.chaincall.data.net.BindBankCardReq
import com.jf.chaincall.data.net.BindPayoutAccountReq
import com.jf.chaincall.data.net.BizTypeStock
import com.jf.chaincall.data.net.CallAutoResultReq
import com.jf.chaincall.data.net.CallAutoResultResp
import com.jf.chaincall.data.net.CallCdrSyncReq
import com.jf.chaincall.data.net.CallFeedbackItem
import com.jf.chaincall.data.net.CallFeedbackReq
import com.jf.chaincall.data.net.CallRecordItem
import com.jf.chaincall.data.net.CallResultReq
import com.jf.chaincall.data.net.ChangePasswordReq
import com.jf.chaincall.data.net.ClaimCreateReq
import com.jf.chaincall.data.net.ClaimItem
import com.jf.chaincall.data.net.CsConfig
import com.jf.chaincall.data.net.DeviceLineActivateReq
import com.jf.chaincall.data.net.DeviceLineItem
import com.jf.chaincall.data.net.DeviceLineSyncReq
import com.jf.chaincall.data.net.FollowUpSmsReportReq
import com.jf.chaincall.data.net.FollowUpSmsView
import com.jf.chaincall.data.net.HeartbeatResp
import com.jf.chaincall.data.net.IncomeDetail
import com.jf.chaincall.data.net.IncomeHistory
import com.jf.chaincall.data.net.LineNumberItem
import com.jf.chaincall.data.net.LineNumberSaveReq
import com.jf.chaincall.data.net.LineUsageHistory
import com.jf.chaincall.data.net.LoginReq
import com.jf.chaincall.data.net.NoticeItem
import com.jf.chaincall.data.net.OkResp
import com.jf.chaincall.data.net.PageResp
import com.jf.chaincall.data.net.ProfileUpdateReq
import com.jf.chaincall.data.net.RegisterReq
import com.jf.chaincall.data.net.RetrofitClient
import com.jf.chaincall.data.net.SetPayPasswordReq
import com.jf.chaincall.data.net.ShiftOffResult
import com.jf.chaincall.data.net.ShiftStatus
import com.jf.chaincall.data.net.SmsResultReq
import com.jf.chaincall.data.net.SmsSendRecord
import com.jf.chaincall.data.net.SmsStock
import com.jf.chaincall.data.net.SmsWorkbenchTask
import com.jf.chaincall.data.net.TaskIdReq
import com.jf.chaincall.data.net.TeamMemberItem
import com.jf.chaincall.data.net.TeamSummary
import com.jf.chaincall.data.net.TrainingBrief
import com.jf.chaincall.data.net.TrainingDetail
import com.jf.chaincall.data.net.UserInfo
import com.jf.chaincall.data.net.UserMessageItem
import com.jf.chaincall.data.net.WalletLedgerItem
import com.jf.chaincall.data.net.WalletSummary
import com.jf.chaincall.data.net.WithdrawAccount
import com.jf.chaincall.data.net.WithdrawApplyReq
import com.jf.chaincall.data.net.WithdrawChannel
import com.jf.chaincall.data.net.WithdrawPolicy
import com.jf.chaincall.data.net.WithdrawQuote
import com.jf.chaincall.data.net.WithdrawRecordItem
import com.jf.chaincall.data.net.WorkbenchSummary
import com.jf.chaincall.data.net.WorkbenchTask
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

/**
 * 仓库层：封装网络与持久化，对 ViewModel 暴露。
 */
class AppRepository(private val tokenStore: TokenStore) {

    /**
     * A getter, not a stored field: each use of api calls RetrofitClient.api(tokenStore) again, so
     * every request is built from the store's current contents.
     */
    private val api get() = RetrofitClient.api(tokenStore)

    // ---- 鉴权 ----
    fun isLoggedIn(): Boolean = tokenStore.isLoggedIn()
    fun savedMobile(): String? = tokenStore.getMobile()

    /** 登录：成功后自动保存 token */
    suspend fun login(mobile: String, password: String, deviceCode: String?) {
        // deviceCode may be null here, unlike in register. The token is stored only after the call
        // returns, so a failed login leaves the store as it was.
        val auth = api.login(LoginReq(mobile, password, deviceCode))
        tokenStore.setToken(auth.token)
        // Prefers the mobile the server returns and falls back to the typed one when user or
        // user.mobile is null.
        tokenStore.setMobile(auth.user?.mobile ?: mobile)
    }

    /**
     * Saves credentials the same way as login, but here deviceCode is required.
     */
    suspend fun register(
        mobile: String,
        password: String,
        nickname: String?,
        inviteCode: String?,
        deviceCode: String
    ) {
        val auth = api.register(
            RegisterReq(mobile, password, nickname, inviteCode, deviceCode)
        )
        tokenStore.setToken(auth.token)
        tokenStore.setMobile(auth.user?.mobile ?: mobile)
    }

    /**
     * Only clears local state and sends nothing to the server; logoutRemote is the separate
     * network call.
     */
    fun logout() = tokenStore.clear()

    fun currentToken(): String? = tokenStore.getToken()

    /**
     * Takes the token explicitly instead of reading TokenStore, so a caller can pass one read
     * through currentToken before logout runs.
     */
    suspend fun logoutRemote(token: String) {
        api.logout(token)
    }

    suspend fun changePassword(oldPassword: String, newPassword: String) {
        api.changePassword(ChangePasswordReq(oldPassword, newPassword))
    }

    suspend fun appVersion(version: String, versionCode: Int): AppVersionInfo =
        api.appVersion(version, versionCode)

    suspend fun csConfig(): CsConfig = api.csConfig()

    // ---- 个人中心 ----
    suspend fun profile(): UserInfo = api.profile()
    suspend fun updateProfile(nickname: String): UserInfo =
        api.updateProfile(ProfileUpdateReq(nickname))
    /**
     * level defaults to 1 when the caller does not pass it; page and size go to the server
     * unchanged.
     */
    suspend fun teamMembers(page: Int, size: Int, level: Int = 1): PageResp<TeamMemberItem> =
        api.teamMembers(page, size, level)
    suspend fun teamSummary(): TeamSummary = api.teamSummary()

    // ---- 工作台 ----
    suspend fun heartbeat(): HeartbeatResp = api.heartbeat()
    suspend fun shiftOn(): ShiftStatus = api.shiftOn()
    suspend fun shiftOff(force: Boolean): ShiftOffResult = api.shiftOff(force)
    suspend fun shiftStatus(): ShiftStatus = api.shiftStatus()
    /**
     * Unwraps the response wrapper, so null means the server reported no current task rather than
     * a failed call.
     */
    suspend fun currentTask(): WorkbenchTask? = api.currentTask().task
    suspend fun pullTask(): WorkbenchTask? = api.pullTask()
    suspend fun summary(): WorkbenchSummary = api.summary()
    suspend fun incomeHistory(): IncomeHistory = api.incomeHistory()
    suspend fun incomeDetails(day: String): List<IncomeDetail> = api.incomeDetails(day)
    suspend fun bizTypes(): List<BizTypeStock> = api.bizTypes()

    suspend fun syncDeviceLines(req: DeviceLineSyncReq): List<DeviceLineItem> =
        api.syncDeviceLines(req)

    suspend fun activateDeviceLine(req: DeviceLineActivateReq): DeviceLineItem =
        api.activateDeviceLine(req)

    /**
     * Same unwrapping as currentTask: null means no line is bound to this deviceCode.
     */
    suspend fun currentDeviceLine(deviceCode: String): DeviceLineItem? =
        api.currentDeviceLine(deviceCode).line

    suspend fun deviceLines(deviceCode: String): List<DeviceLineItem> =
        api.deviceLines(deviceCode)

    suspend fun lineNumbers(): List<LineNumberItem> = api.lineNumbers()

    suspend fun saveLineNumber(req: LineNumberSaveReq): LineNumberItem {
        // Whether to create or update depends only on req.id. A request with id null is created,
        // and one with id 7 is sent to the update call with 7 as the path id and the whole req as
        // the body.
        return if (req.id == null) api.createLineNumber(req) else api.updateLineNumber(req.id, req)
    }

    suspend fun deleteLineNumber(id: Long): OkResp = api.deleteLineNumber(id)

    /**
     * Sent as an accept-preference update carrying only activeLineNumberId.
     */
    suspend fun setActiveLineNumber(id: Long): LineNumberItem =
        api.setActiveLineNumber(AcceptPrefUpdateReq(activeLineNumberId = id))

    suspend fun lineNumberUsage(id: Long): LineUsageHistory = api.lineNumberUsage(id)

    suspend fun acceptPref(): AcceptPrefInfo = api.acceptPref()

    /**
     * Only acceptMode is set, so any other field of AcceptPrefUpdateReq keeps its default;
     * setActiveLineNumber uses the same request type with only activeLineNumberId.
     */
    suspend fun updateAcceptMode(mode: String): AcceptPrefInfo =
        api.updateAcceptPref(AcceptPrefUpdateReq(acceptMode = mode))

    /**
     * Every source field defaults to null, so dial(taskId) alone sends just the task id. The
     * return type is whatever api.dial returns.
     */
    suspend fun dial(
        taskId: Long,
        fromSubscriptionId: Long? = null,
        fromMobile: String? = null,
        fromSimSlot: Int? = null,
        fromLineFallback: Boolean? = null,
        lineNumberId: Long? = null
    ) = api.dial(
        TaskIdReq(
            taskId,
            fromSubscriptionId = fromSubscriptionId,
            fromMobile = fromMobile,
            fromSimSlot = fromSimSlot,
            fromLineFallback = fromLineFallback,
            lineNumberId = lineNumberId
        )
    )

    suspend fun followUpSms(recordId: Long): FollowUpSmsView = api.followUpSms(recordId)

    /**
     * The boolean is turned into the status string, with true sending "SENT" and false "FAILED".
     * failReason is forwarded as given, even when sent is true.
     */
    suspend fun reportFollowUpSms(recordId: Long, sent: Boolean, failReason: String?): FollowUpSmsView =
        api.reportFollowUpSms(
            recordId,
            FollowUpSmsReportReq(if (sent) "SENT" else "FAILED", failReason)
        )

    suspend fun submitFeedback(recordId: Long, category: String, content: String): CallFeedbackItem =
        api.submitFeedback(recordId, CallFeedbackReq(category, content))

    suspend fun feedbacks(recordId: Long): List<CallFeedbackItem> = api.feedbacks(recordId)

    suspend fun noticePopups(): List<NoticeItem> = api.noticePopups()

    suspend fun notices(page: Int, size: Int): PageResp<NoticeItem> = api.notices(page, size)

    suspend fun readNotice(id: Long): OkResp = api.readNotice(id)

    suspend fun dismissNotice(id: Long, type: String): OkResp = api.dismissNotice(id, type)

    suspend fun trainings(page: Int, size: Int): PageResp<TrainingBrief> = api.trainings(page, size)

    suspend fun training(id: Long): TrainingDetail = api.training(id)

    /**
     * Reuses TaskIdReq with only taskId set, leaving its source fields at their defaults.
     */
    suspend fun hangup(taskId: Long) = api.hangup(TaskIdReq(taskId))
    suspend fun markResult(taskId: Long, result: Int) =
        api.markResult(CallResultReq(taskId, result))

    suspend fun syncCdr(req: CallCdrSyncReq): OkResp = api.syncCdr(req)

    suspend fun autoResult(req: CallAutoResultReq): CallAutoResultResp = api.autoResult(req)

    /**
     * The caller's file is never deleted here; only a separate file produced by prepare is
     * removed.
     */
    suspend fun uploadRecording(taskId: Long, file: File) {
        // prepare may hand back the same file or a different one; the finally block below tells
        // the two apart by path.
        val uploadFile = CallRecordingNormalizer.prepare(file)
        try {
            // The extension is lowercased first, so "call.WAV" gives audio/wav. Both amr and awb
            // map to audio/amr, and any unlisted extension is sent as application/octet-stream.
            val mediaType = when (uploadFile.extension.lowercase()) {
                "wav" -> "audio/wav"
                "mp3" -> "audio/mpeg"
                "m4a", "mp4" -> "audio/mp4"
                "aac" -> "audio/aac"
                "amr" -> "audio/amr"
                "awb" -> "audio/amr"
                "3gp", "3gpp" -> "audio/3gpp"
                "ogg" -> "audio/ogg"
                else -> "application/octet-stream"
            }
            val body = uploadFile.asRequestBody(mediaType.toMediaTypeOrNull())
            // The multipart field is named "file" and carries uploadFile's name, which can differ
            // from the original file's name when prepare produced a new file.
            val part = MultipartBody.Part.createFormData("file", uploadFile.name, body)
            // The task id travels as a separate plain-text part next to the file part.
            val taskBody = taskId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
            api.uploadRecording(taskBody, part)
        } finally {
            // Runs on success and on failure alike. Deleting only when the absolute paths differ
            // keeps the caller's original recording, and the result of delete is ignored.
            if (uploadFile.absolutePath != file.absolutePath) uploadFile.delete()
        }
    }

    // ---- 钱包/记录/消息/救援 ----
    suspend fun walletSummary(): WalletSummary = api.walletSummary()

    suspend fun callRecords(
        page: Int,
        size: Int,
        from: String? = null,
        to: String? = null
    ): PageResp<CallRecordItem> {
        // A range is sent only when both ends are given. from set with to null sends no range at
        // all instead of an open-ended one.
        val range = if (from != null && to != null) listOf(from, to) else null
        return api.callRecords(page, size, range)
    }

    suspend fun messages(page: Int, size: Int): PageResp<UserMessageItem> = api.messages(page, size)

    /**
     * Returns only the count field of the response.
     */
    suspend fun unreadMessageCount(): Long = api.unreadMessageCount().count

    suspend fun readMessage(id: Long) = api.readMessage(id)

    suspend fun readAllMessages() = api.readAllMessages()

    suspend fun claims(page: Int, size: Int): PageResp<ClaimItem> = api.claims(page, size)

    suspend fun createClaim(callRecordId: Long): ClaimItem = api.createClaim(ClaimCreateReq(callRecordId))

    /**
     * Takes the claim's own id, while createClaim takes the call record id.
     */
    suspend fun resubmitClaim(id: Long) = api.resubmitClaim(id)

    // ---- 短信工作台 ----
    suspend fun smsStock(): List<SmsStock> = api.smsStock()

    suspend fun smsCurrent(): SmsWorkbenchTask? = api.smsCurrent().task

    suspend fun smsPull(): SmsWorkbenchTask? = api.smsPull()

    suspend fun smsSendAck(taskId: Long) = api.smsSendAck(taskId)

    suspend fun smsResult(req: SmsResultReq) = api.smsResult(req)

    /**
     * Unlike callRecords, from and to are passed as separate nullable arguments, so one end can be
     * sent without the other.
     */
    suspend fun smsRecords(page: Int, size: Int, from: String? = null, to: String? = null): PageResp<SmsSendRecord> =
        api.smsRecords(page, size, from, to)

    // ---- 提现 ----
    suspend fun withdrawRecords(page: Int, size: Int): PageResp<WithdrawRecordItem> =
        api.withdrawRecords(page, size)

    /**
     * changeDir is forwarded as is; null is passed straight to the API.
     */
    suspend fun walletLedger(page: Int, size: Int, changeDir: String?): PageResp<WalletLedgerItem> =
        api.walletLedger(page, size, changeDir)

    suspend fun withdrawChannels(): List<WithdrawChannel> = api.withdrawChannels()

    suspend fun withdrawPolicy(): WithdrawPolicy = api.withdrawPolicy()

    /**
     * amount stays a String all the way to the API, so no number parsing or rounding happens in
     * this class.
     */
    suspend fun withdrawQuote(accountId: Long, amount: String): WithdrawQuote =
        api.withdrawQuote(accountId, amount)

    suspend fun withdrawAccounts(): List<WithdrawAccount> = api.withdrawAccounts()

    suspend fun bindBankCard(req: BindBankCardReq) = api.bindBankCard(req)

    suspend fun bindPayoutAccount(req: BindPayoutAccountReq) = api.bindPayoutAccount(req)

    suspend fun setDefaultBankCard(id: Long) = api.setDefaultBankCard(id)

    suspend fun deleteBankCard(id: Long) = api.deleteBankCard(id)

    suspend fun banks(): List<BankOption> = api.banks()

    suspend fun setPayPassword(req: SetPayPasswordReq) = api.setPayPassword(req)

    /**
     * Returns the withdraw record that the API sends back for the request.
     */
    suspend fun applyWithdraw(req: WithdrawApplyReq): WithdrawRecordItem {
        return api.applyWithdraw(req)
    }
}
