/*
 * Declares the app's backend endpoints as Retrofit suspend functions. Each function maps one HTTP
 * call to a typed result that is deserialized from JSON. Because these are suspend functions, a
 * non-2xx reply is thrown as HttpException, which callers can turn into text with toUserMessage.
 * Paged lists take page and size and return PageResp, and several of them also fix a default sort.
 * Some replies are typed data classes, while others come back as a raw JsonObject or a bare OkResp
 * acknowledgement.
 */
package com.jf.chaincall.data.net

import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * App 端后端接口（路径前缀 api/app）。
 */
interface ApiService {

    // ---- 鉴权 ----

    @POST("api/app/auth/login")
    suspend fun login(@Body req: LoginReq): AuthInfo

    /**
     * PUT sends the full preference and returns the stored result. setActiveLineNumber reuses the
     * same request type.
     */
    @PUT("api/app/accept-pref")
    suspend fun updateAcceptPref(@Body req: AcceptPrefUpdateReq): AcceptPrefInfo

    /**
     * Reads the preference that updateAcceptPref writes.
     */
    @GET("api/app/accept-pref")
    suspend fun acceptPref(): AcceptPrefInfo

    /**
     * Returns the same AuthInfo type as login.
     */
    @POST("api/app/auth/register")
    suspend fun register(@Body req: RegisterReq): AuthInfo

    /**
     * The only endpoint here that takes the Authorization header as a parameter, so the caller
     * must pass the token value itself.
     */
    @POST("api/app/auth/logout")
    suspend fun logout(@Header("Authorization") token: String): Unit

    /**
     * paySet in the returned UserInfo shows whether a pay password has been set.
     */
    @GET("api/app/auth/profile")
    suspend fun profile(): UserInfo

    /** 更新个人信息。 */
    @PATCH("api/app/auth/profile")
    suspend fun updateProfile(@Body req: ProfileUpdateReq): UserInfo

    /** 修改密码。 */
    @POST("api/app/auth/password")
    suspend fun changePassword(@Body req: ChangePasswordReq): Unit

    // ---- 课程 ----

    @GET("api/app/trainings")
    suspend fun trainings(@Query("page") page: Int, @Query("size") size: Int): PageResp<TrainingBrief>

    /**
     * Retrofit URL-encodes the id and places it in the path segment.
     */
    @GET("api/app/trainings/{id}")
    suspend fun training(@Path("id") id: Long): TrainingDetail

    // ---- 消息 ----

    /** 站内消息（分页）。 */
    @GET("api/app/messages")
    suspend fun messages(@Query("page") page: Int, @Query("size") size: Int): PageResp<UserMessageItem>

    /**
     * Marks one message as read. readAllMessages covers every message at once.
     */
    @POST("api/app/messages/{id}/read")
    suspend fun readMessage(@Path("id") id: Long): OkResp

    /** 通知列表（系统公告，分页）。 */
    @GET("api/app/notices")
    suspend fun notices(
        @Query("page") page: Int,
        @Query("size") size: Int
    ): PageResp<NoticeItem>

    /** 弹窗通知列表。 */
    @GET("api/app/notices/popups")
    suspend fun noticePopups(): List<NoticeItem>

    /** 通知已读。 */
    @POST("api/app/notices/{id}/read")
    suspend fun readNotice(@Path("id") id: Long): OkResp

    /** 通知不再显示。 */
    @POST("api/app/notices/{id}/dismiss")
    suspend fun dismissNotice(
        @Path("id") id: Long,
        @Query("type") type: String
    ): OkResp

    /** 全部站内消息标已读。 */
    @POST("api/app/messages/read-all")
    suspend fun readAllMessages(): OkResp

    /** 未读数。 */
    @GET("api/app/messages/unread-count")
    suspend fun unreadMessageCount(): UnreadCount

    // ---- 应用偏好 ----

    /** 客服配置。 */
    @GET("api/app/cs")
    suspend fun csConfig(): CsConfig

    /** 应用版本检查。 */
    @GET("api/app/app-version")
    suspend fun appVersion(
        @Query("version") version: String,
        @Query("versionCode") versionCode: Int
    ): AppVersionInfo

    // ---- 通话 ----

    @POST("api/app/calls/dial")
    suspend fun dial(@Body req: TaskIdReq): CallDialResult

    /**
     * Uses the same TaskIdReq as dial, so the call is identified by its task id.
     */
    @POST("api/app/calls/hangup")
    suspend fun hangup(@Body req: TaskIdReq): OkResp

    /**
     * The reply is only an OkResp acknowledgement.
     */
    @POST("api/app/calls/cdr-sync")
    suspend fun syncCdr(@Body req: CallCdrSyncReq): OkResp

    /**
     * taskId is sent as its own text part. The file part carries no name in the annotation, so the
     * MultipartBody.Part must already hold its form name and filename.
     */
    @Multipart
    @POST("api/app/calls/recording/upload")
    suspend fun uploadRecording(
        @Part("taskId") taskId: RequestBody,
        @Part file: MultipartBody.Part
    ): CallRecordingUploadResult

    /**
     * Records a manual call result. autoResult is the automated counterpart.
     */
    @POST("api/app/calls/result")
    suspend fun markResult(@Body req: CallResultReq): OkResp

    /** 自动化通话收尾。 */
    @POST("api/app/calls/auto-result")
    suspend fun autoResult(@Body req: CallAutoResultReq): CallAutoResultResp

    /**
     * Because createdTime is a list, Retrofit repeats the query key once for each element, for
     * example a start value and an end value. A null list leaves the key out. The default sort is
     * newest first.
     */
    @GET("api/app/calls/records")
    suspend fun callRecords(
        @Query("page") page: Int,
        @Query("size") size: Int,
        @Query("createdTime") createdTime: List<String>? = null,
        @Query("sort") sort: String = "createdTime,desc"
    ): PageResp<CallRecordItem>

    /** 业务类型库存。 */
    @GET("api/app/workbench/biz-types")
    suspend fun bizTypes(): List<BizTypeStock>

    // ---- 钱包 ----

    @GET("api/app/wallet/summary")
    suspend fun walletSummary(): WalletSummary

    /**
     * A null changeDir leaves the parameter out. WalletLedgerItem gives IN and OUT as its values.
     */
    @GET("api/app/wallet/ledger")
    suspend fun walletLedger(
        @Query("page") page: Int,
        @Query("size") size: Int,
        @Query("changeDir") changeDir: String? = null,
        @Query("sort") sort: String = "createdTime,desc"
    ): PageResp<WalletLedgerItem>

    // ---- 提现 ----

    @GET("api/app/withdraw/policy")
    suspend fun withdrawPolicy(): WithdrawPolicy

    /**
     * amount is sent as a string, so the decimal text goes over the wire exactly as given.
     */
    @GET("api/app/withdraw/quote")
    suspend fun withdrawQuote(
        @Query("accountId") accountId: Long,
        @Query("amount") amount: String
    ): WithdrawQuote

    @GET("api/app/withdraw/accounts")
    suspend fun withdrawAccounts(): List<WithdrawAccount>

    @GET("api/app/withdraw/channels")
    suspend fun withdrawChannels(): List<WithdrawChannel>

    /**
     * Shares its path with bindBankCard, and only the body type differs. Both return an unparsed
     * JsonObject.
     */
    @POST("api/app/withdraw/accounts")
    suspend fun bindPayoutAccount(@Body req: BindPayoutAccountReq): JsonObject

    /**
     * Deletes through POST on a delete sub-path, unlike deleteLineNumber, which uses DELETE.
     */
    @POST("api/app/withdraw/accounts/{id}/delete")
    suspend fun deleteBankCard(@Path("id") id: Long): JsonObject

    /**
     * Marks the account with the given id as the default. The reply is an unparsed JsonObject.
     */
    @POST("api/app/withdraw/accounts/{id}/default")
    suspend fun setDefaultBankCard(@Path("id") id: Long): JsonObject

    /**
     * Returns a plain list, not a paged one.
     */
    @GET("api/app/banks")
    suspend fun banks(): List<BankOption>

    @POST("api/app/withdraw/accounts")
    suspend fun bindBankCard(@Body req: BindBankCardReq): JsonObject

    /**
     * The body carries the login password along with the new pay password.
     */
    @POST("api/app/withdraw/set-pay-password")
    suspend fun setPayPassword(@Body req: SetPayPasswordReq): JsonObject

    /**
     * Returns a WithdrawRecordItem, the same type that withdrawRecords lists.
     */
    @POST("api/app/withdraw/apply")
    suspend fun applyWithdraw(@Body req: WithdrawApplyReq): WithdrawRecordItem

    /**
     * Sorts by id descending by default, whereas the call records and ledger sort by createdTime.
     */
    @GET("api/app/withdraw/records")
    suspend fun withdrawRecords(
        @Query("page") page: Int,
        @Query("size") size: Int,
        @Query("sort") sort: String = "id,desc"
    ): PageResp<WithdrawRecordItem>

    // ---- 工作台 ----

    @GET("api/app/workbench/summary")
    suspend fun summary(): WorkbenchSummary

    /**
     * day is nullable, and a null value leaves it out of the query.
     */
    @GET("api/app/workbench/income/details")
    suspend fun incomeDetails(@Query("day") day: String?): List<IncomeDetail>

    @GET("api/app/workbench/income")
    suspend fun incomeHistory(): IncomeHistory

    // ---- 短信 ----

    @GET("api/app/sms/current")
    suspend fun smsCurrent(): SmsCurrentResp

    @GET("api/app/sms/stock")
    suspend fun smsStock(): List<SmsStock>

    /**
     * from and to are optional bounds, and each one that is null is dropped from the query.
     */
    @GET("api/app/sms/records")
    suspend fun smsRecords(
        @Query("page") page: Int,
        @Query("size") size: Int,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null
    ): PageResp<SmsSendRecord>

    /** 拉取短信任务。 */
    @POST("api/app/sms/pull")
    suspend fun smsPull(): SmsWorkbenchTask

    /**
     * taskId goes in the query string here, not in a JSON body as the call endpoints do.
     */
    @POST("api/app/sms/send-ack")
    suspend fun smsSendAck(@Query("taskId") taskId: Long): OkResp

    @POST("api/app/sms/result")
    suspend fun smsResult(@Body req: SmsResultReq): OkResp

    @GET("api/app/workbench/current-task")
    suspend fun currentTask(): CurrentTaskResp

    /**
     * deviceCode is required here, unlike the optional filters elsewhere.
     */
    @GET("api/app/device/lines")
    suspend fun deviceLines(@Query("deviceCode") deviceCode: String): List<DeviceLineItem>

    /**
     * Returns the device's line list after the sync.
     */
    @POST("api/app/device/lines/sync")
    suspend fun syncDeviceLines(@Body req: DeviceLineSyncReq): List<DeviceLineItem>

    @POST("api/app/device/lines/activate")
    suspend fun activateDeviceLine(@Body req: DeviceLineActivateReq): DeviceLineItem

    @GET("api/app/device/lines/current")
    suspend fun currentDeviceLine(@Query("deviceCode") deviceCode: String): DeviceLineCurrentResp

    @GET("api/app/line-numbers")
    suspend fun lineNumbers(): List<LineNumberItem>

    /**
     * Create POSTs to the collection. updateLineNumber PUTs the same LineNumberSaveReq to the item
     * path.
     */
    @POST("api/app/line-numbers")
    suspend fun createLineNumber(@Body req: LineNumberSaveReq): LineNumberItem

    @PUT("api/app/line-numbers/{id}")
    suspend fun updateLineNumber(
        @Path("id") id: Long,
        @Body req: LineNumberSaveReq
    ): LineNumberItem

    /**
     * Uses AcceptPrefUpdateReq as its body, not LineNumberSaveReq.
     */
    @PUT("api/app/line-numbers/active")
    suspend fun setActiveLineNumber(@Body req: AcceptPrefUpdateReq): LineNumberItem

    /**
     * The only DELETE endpoint in this interface.
     */
    @DELETE("api/app/line-numbers/{id}")
    suspend fun deleteLineNumber(@Path("id") id: Long): OkResp

    /**
     * from and to are optional, and nulls are left out.
     */
    @GET("api/app/line-numbers/{id}/usage")
    suspend fun lineNumberUsage(
        @Path("id") id: Long,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null
    ): LineUsageHistory

    @POST("api/app/workbench/pull-task")
    suspend fun pullTask(): WorkbenchTask

    @POST("api/app/shift/on")
    suspend fun shiftOn(): ShiftStatus

    /**
     * force is always sent, as false unless the caller sets it. ShiftOffResult describes the 41001
     * case.
     */
    @POST("api/app/shift/off")
    suspend fun shiftOff(@Query("force") force: Boolean = false): ShiftOffResult

    @GET("api/app/shift/status")
    suspend fun shiftStatus(): ShiftStatus

    /** 心跳。 */
    @POST("api/app/heartbeat")
    suspend fun heartbeat(): HeartbeatResp

    /** 心跳状态查询。 */
    @GET("api/app/heartbeat/status")
    suspend fun heartbeatStatus(): JsonObject

    @GET("api/app/team/summary")
    suspend fun teamSummary(): TeamSummary

    /**
     * level defaults to 1 and sort to id descending.
     */
    @GET("api/app/team/members")
    suspend fun teamMembers(
        @Query("page") page: Int,
        @Query("size") size: Int,
        @Query("level") level: Int = 1,
        @Query("sort") sort: String = "id,desc"
    ): PageResp<TeamMemberItem>

    // ---- 客户反馈 ----

    @POST("api/app/calls/{id}/feedback")
    suspend fun submitFeedback(
        @Path("id") recordId: Long,
        @Body req: CallFeedbackReq
    ): CallFeedbackItem

    /**
     * Same path as submitFeedback. This GET lists feedback for one call record.
     */
    @GET("api/app/calls/{id}/feedback")
    suspend fun feedbacks(@Path("id") recordId: Long): List<CallFeedbackItem>

    /**
     * Reads follow-up SMS data for a record. The POST below reports on the same path.
     */
    @GET("api/app/calls/{id}/follow-up-sms")
    suspend fun followUpSms(@Path("id") recordId: Long): FollowUpSmsView

    /**
     * Returns a FollowUpSmsView, the same type the GET reads.
     */
    @POST("api/app/calls/{id}/follow-up-sms")
    suspend fun reportFollowUpSms(
        @Path("id") recordId: Long,
        @Body req: FollowUpSmsReportReq
    ): FollowUpSmsView

    /**
     * Sorts by id descending by default.
     */
    @GET("api/app/claims")
    suspend fun claims(
        @Query("page") page: Int,
        @Query("size") size: Int,
        @Query("sort") sort: String = "id,desc"
    ): PageResp<ClaimItem>

    @POST("api/app/claims")
    suspend fun createClaim(@Body req: ClaimCreateReq): ClaimItem

    /**
     * Resubmits by id with no body and returns only an acknowledgement.
     */
    @POST("api/app/claims/{id}/resubmit")
    suspend fun resubmitClaim(@Path("id") id: Long): OkResp
}
