/*
 * Holds one immutable snapshot of everything the screen shows: login and online flags, the current
 * task and call flow, SMS sending and reporting, device lines, wallet, user, dialogs and a popup
 * notice queue. Every field has a default, so UiState() is the idle, logged-out, empty state with
 * shiftText "未接单". As a data class, a new state comes from copy() with only the changed fields,
 * and equality compares every field.
 */
package com.jf.chaincall.ui

import com.jf.chaincall.data.net.BizTypeStock
import com.jf.chaincall.data.net.DeviceLineItem
import com.jf.chaincall.data.net.NoticeItem
import com.jf.chaincall.data.net.SmsStock
import com.jf.chaincall.data.net.SmsWorkbenchTask
import com.jf.chaincall.data.net.UserInfo
import com.jf.chaincall.data.net.WalletSummary
import com.jf.chaincall.data.net.WorkbenchSummary
import com.jf.chaincall.data.net.WorkbenchTask
import com.jf.chaincall.device.ActiveDeviceLine
import com.jf.chaincall.sms.SmsAutoSender

/**
 * Nullable fields keep "nothing yet" apart from real values: lastTalkSeconds null differs from a
 * zero-second call, and lastAnswered null differs from false. smsUnreported and smsFailed are
 * separate nullable SendOutcome fields, so nothing in the type stops both from being set at once.
 */
data class UiState(
    val loading: Boolean = false,
    val loggedIn: Boolean = false,
    val online: Boolean = false,
    /** 接单状态文案 */
    val shiftText: String = "未接单",
    /** 当前任务 */
    val task: WorkbenchTask? = null,
    /** 业务类型库存 */
    val bizTypes: List<BizTypeStock> = emptyList(),
    val summary: WorkbenchSummary? = null,
    // ---- 通话流程 ----
    val calling: Boolean = false,        // 通话中
    /** 拨号中 */
    val dialing: Boolean = false,
    /** 待强制下班 */
    val pendingForceOff: Boolean = false,
    /** 上一通通话秒数 */
    val lastTalkSeconds: Int? = null,
    /** 上一通是否接听 */
    val lastAnswered: Boolean? = null,
    /** 话单是否就绪 */
    val cdrReady: Boolean = false,
    // ---- 短信 ----
    val smsStocks: List<SmsStock> = emptyList(),
    val smsTask: SmsWorkbenchTask? = null,
    val smsSending: Boolean = false,
    /** 短信结果回传中 */
    val smsReporting: Boolean = false,
    /** 短信状态文案 */
    val smsStatusText: String? = null,
    /** 短信发送结果未知 */
    val smsResultUnknown: Boolean = false,
    /** 未上报的短信发送结果 */
    val smsUnreported: SmsAutoSender.SendOutcome? = null,
    /** 发送失败的短信结果 */
    val smsFailed: SmsAutoSender.SendOutcome? = null,
    /** 短信是否经由系统编辑器发送 */
    val smsViaComposer: Boolean = false,
    // ---- 线路 ----
    val activeLine: ActiveDeviceLine? = null,   // 当前激活线路
    val showLinePicker: Boolean = false,        // 线路选择弹窗开关
    /** 坐席线路列表 */
    val deviceLines: List<DeviceLineItem> = emptyList(),
    /** 线路提示 */
    val lineHint: String? = null,
    /** 钱包概要 */
    val wallet: WalletSummary? = null,
    /** 当前用户资料 */
    val user: UserInfo? = null,
    /** 拨号选择状态 */
    val dialPicker: DialPickerState? = null,
    /** 通话后状态 */
    val postCall: PostCallState? = null,
    /** 弹窗通知队列 */
    val popupQueue: List<NoticeItem> = emptyList(),
    /** App 更新提示 */
    val appUpdate: AppUpdatePrompt? = null,
)
