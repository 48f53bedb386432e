package com.jf.chaincall.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.jf.chaincall.call.AudioRoutes
import com.jf.chaincall.call.CallLogReader
import com.jf.chaincall.call.CallRecordAccessibilityService
import com.jf.chaincall.call.CallRecordingController
import com.jf.chaincall.call.CallStateTracker
import com.jf.chaincall.call.SystemCallRecordingFinder
import com.jf.chaincall.call.SystemCallRecordingGuide
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.CallAutoResultReq
import com.jf.chaincall.data.net.CallAutoResultResp
import com.jf.chaincall.data.net.CallCdrSyncReq
import com.jf.chaincall.log.AppLog
import com.jf.chaincall.util.CallResultLabels
import com.jf.chaincall.util.DeviceInfo
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = AppRepository()

    private val _ui = MutableStateFlow(UiState())

    private var hangingUp = false
    private var callEnding = false
    private var hangupFallbackJob: Job? = null
    private var pendingManualResult: Int? = null
    private var tracker: CallStateTracker? = null
    private var recorder: CallRecordingController? = null
    private var activeRecordId: Long? = null
    // 通话结束后的录音/CDR 处理由单飞锁保护，避免同一会话被重复处理。
    private val evidenceBusy = AtomicBoolean(false)

    private companion object

    // 通话结束后收集录音与通话记录证据，回传后台并更新工作台界面
    suspend fun handleCallEnded(timeline: CallStateTracker.SessionTimeline) {
        // Only one run per session: a second call while one is in progress returns here and its
        // timeline is never processed. The flag is cleared in the finally block.
        if (!evidenceBusy.compareAndSet(false, true)) return
        val taskId = timeline.taskId
        val recordId = timeline.recordId
        val sessionSeconds = timeline.sessionSeconds
        AppLog.i("Workbench", "通话结束 task=$taskId record=$recordId session=${sessionSeconds}s offhook=${timeline.offhookAt != null}")
        clearDialState()
        hangupFallbackJob?.cancel()
        callEnding = true

        val ctx = getApplication<Application>()
        try {
            val controller = recorder
            // The recorder is stopped before the call log is read. A null result means no app
            // recording file exists.
            val app = withContext(Dispatchers.IO) { controller?.stop() }

            delay(2_000)
            // CallLogReader.read may return null. Every later branch treats null as "unknown", not
            // as "not answered".
            val logResult = withContext(Dispatchers.IO) { CallLogReader.read(ctx, timeline) }
            val headset = AudioRoutes.headsetConnected(ctx)
            // 通话记录已表明未接通或零时长时，不再判断系统录音是否开启
            val shouldLookupSystem = when {
                logResult == null -> true
                !logResult.answered -> false
                logResult.durationSeconds < 1 -> false
                else -> true
            }
            val systemExpected = if (shouldLookupSystem) withContext(Dispatchers.IO) { SystemCallRecordingFinder.isSystemRecordingInUse(ctx) } else false
            // 系统录音被隐藏且已有全部文件访问权限时，等待更久
            val hiddenSystemRecording = systemExpected &&
                SystemCallRecordingGuide.hidesCallRecordings() &&
                SystemCallRecordingFinder.hasAllFilesAccess()
            // The wait depends on the situation. It is 45 s for hidden system recordings with
            // all-files access, 20 s when system recording is in use, 4 s when an app recording
            // already exists, and 12 s otherwise.
            val systemWaitMs = when {
                hiddenSystemRecording -> 45_000L
                systemExpected -> 20_000L
                app != null -> 4_000L
                else -> 12_000L
            }
            // 未接通的通话不查找系统录音文件
            val systemFile = if (logResult == null || logResult.answered) {
                if (systemExpected) {
                    toast("正在读取系统通话录音")
                }
                withContext(Dispatchers.IO) { SystemCallRecordingFinder.awaitRecording(ctx, timeline, systemWaitMs) }
            } else {
                null
            }
            // A system recording always wins over the app recording.
            val recordingFile = systemFile ?: app
            val recordingSource = when {
                systemFile != null -> "SYSTEM"
                app != null -> "APP"
                else -> "NONE"
            }
            // Only one file is kept and uploaded. The app copy is removed when a system file was
            // found.
            if (systemFile != null && app != null) app.delete()
            AppLog.i(
                "Workbench",
                "录音来源 task=$taskId use=$recordingSource systemInUse=$systemExpected " +
                    "waitMs=$systemWaitMs headset=$headset app=${app?.length() ?: 0}B",
            )

            // The branches are checked in order and the first match wins, so the more specific
            // causes must stay above the general ones. A call that was not answered gets no note.
            val recordingNote = when {
                logResult != null && !logResult.answered -> null

                systemFile == null && logResult != null &&
                    logResult.answered &&
                    SystemCallRecordingGuide.hidesCallRecordings() &&
                    !SystemCallRecordingFinder.hasAllFilesAccess() ->
                    "未读到系统通话录音。请到「我的 → 通话录音」允许读取通话录音"

                systemFile == null && recordingFile != null && headset ->
                    "未读到系统通话录音，本通上传的是本机麦克风录音；戴耳机通话时录不到对方声音。" +
                        "请到「我的 → 通话录音」确认系统电话已开自动录音"

                systemFile == null && logResult != null &&
                    logResult.answered &&
                    SystemCallRecordingGuide.isKnownSupported() &&
                    (SystemCallRecordingFinder.hasPermission(ctx) || SystemCallRecordingFinder.hasAllFilesAccess()) ->
                    if (recordingFile != null) {
                        "未读到系统通话录音，本通录音可能听不清对方，建议到「我的 → 通话录音」开启系统自动录音"
                    } else {
                        "未读到系统通话录音，本通按缺录音处理，请到「我的 → 通话录音」开启系统自动录音"
                    }

                recordingFile != null -> null
                !SystemCallRecordingFinder.hasPermission(ctx) -> "未授予「音乐和音频」权限，读不到系统通话录音，本通按缺录音处理"
                controller?.droppedSilent == true &&
                    !CallRecordAccessibilityService.isEnabled(ctx) ->
                    "通话接通后录音被系统屏蔽，请到「我的 → 通话录音」开启系统自动录音或无障碍录音"

                controller?.droppedSilent == true ->
                    "已开启无障碍服务但录音仍被系统屏蔽，本机暂无法录通话，本通按缺录音处理"

                controller == null -> "录音未启动，本通按缺录音处理"
                !controller.wasStarted() -> "录音未启动，请检查麦克风权限"
                else -> "录音失败，本通按缺录音处理"
            }

            val sessionSec = timeline.sessionSeconds
            val answered = logResult?.answered
            val talk = logResult?.durationSeconds
            // Ring time is the session minus the talk time, floored at 0. For example, a 40 s
            // session with 25 s of talk gives 15 s. If the call was not answered, the whole
            // session counts as ringing.
            val ring = if (logResult != null) {
                if (logResult.answered) maxOf(sessionSec - logResult.durationSeconds, 0) else maxOf(sessionSec, 0)
            } else {
                maxOf(sessionSec, 0)
            }
            // This tells the backend whether the timings came from the call log or only from the
            // session timeline.
            val source = if (logResult != null) "CALL_LOG" else "TELEPHONY_FALLBACK"
            val evidenceJson = JSONObject().apply {
                put("source", source)
                put("answered", answered)
                put("ringSeconds", ring)
                put("talkSeconds", talk)
                put("sessionSeconds", timeline.sessionSeconds)
                put("offhookAt", timeline.offhookAt)
                put("idleAt", timeline.idleAt)
                if (logResult != null) {
                    put("callLogDuration", logResult.durationSeconds)
                    put("callLogDate", logResult.dateMillis)
                }
                put("recordingSource", recordingSource)
                put("recordingHeadset", headset)
                put("recordingSystemExpected", systemExpected)
                put("recordingWaitMs", systemWaitMs)
                put("deviceBrand", DeviceInfo.brand)
                put("deviceModel", DeviceInfo.model)
                put("osVersion", DeviceInfo.osVersion)
                put("appVersion", DeviceInfo.appVersion)
            }.toString()

            val cdr = CallCdrSyncReq(
                taskId = taskId,
                recordId = recordId ?: activeRecordId,
                answered = answered,
                ringSeconds = ring,
                talkSeconds = talk,
                source = source,
                evidenceJson = evidenceJson,
                deviceBrand = DeviceInfo.brand,
                deviceModel = DeviceInfo.model,
                deviceOsVersion = DeviceInfo.osVersion,
                appVersion = DeviceInfo.appVersion,
            )
            // A failed CDR sync only shows a toast, and processing continues.
            runCatching { repo.syncCdr(cdr) }
                .onFailure { e -> toast("通话时长回传失败：${(e as? Exception)?.let { err(it) } ?: e.message ?: "未知错误"}") }

            if (recordingFile != null) {
                // Upload errors are swallowed, and the local file is deleted after the attempt
                // whatever its outcome.
                runCatching { withContext(Dispatchers.IO) { repo.uploadRecording(taskId, recordingFile) } }
                recordingFile.delete()
            }

            val manualChoice = pendingManualResult
            // The manual choice is consumed before use so it cannot be applied to a later call.
            pendingManualResult = null
            when {
                // A result picked during the call takes precedence over the server's automatic
                // result.
                manualChoice != null -> {
                    try {
                        repo.markResult(taskId, manualChoice)
                        val markedRecordId = recordId ?: activeRecordId
                        activeRecordId = null
                        AppLog.i("Workbench", "通话中手选已标记 task=$taskId result=$manualChoice record=$markedRecordId")
                        clearDialState()
                        _ui.update {
                            it.copy(
                                activeCall = null,
                                dialing = false,
                                inCall = false,
                                answered = null,
                                callEnded = false,
                                lastTalkSeconds = null,
                            )
                        }
                        val detail = listOf("已标记", recordingNote).filterNotNull().joinToString("；")
                        toast(detail)
                        openPostCall(markedRecordId)
                        refreshWorkbench()
                    } catch (e: Exception) {
                        AppLog.w("Workbench", "通话中手选标记失败 task=$taskId result=$manualChoice", e)
                        runCatching { repo.hangup(taskId) }
                        clearDialState()
                        _ui.update {
                            it.copy(
                                dialing = false,
                                inCall = false,
                                answered = answered,
                                lastTalkSeconds = talk,
                                callEnded = true,
                            )
                        }
                        toast(err(e))
                    }
                }

                else -> {
                    // The automatic result is requested only when the call log was read. Without
                    // it, the user must choose.
                    val auto: CallAutoResultResp? = if (logResult != null) {
                        val rid = recordId ?: activeRecordId
                        runCatching {
                            repo.autoResult(
                                CallAutoResultReq(
                                    taskId = taskId,
                                    recordId = rid,
                                    answered = answered,
                                    ringSeconds = ring,
                                    talkSeconds = talk,
                                    source = source,
                                    evidenceJson = evidenceJson,
                                ),
                            )
                        }.onFailure { e ->
                            AppLog.w("Workbench", "autoResult 失败 task=${timeline.taskId}", e)
                        }.getOrNull()
                    } else {
                        null
                    }

                    AppLog.i(
                        "Workbench",
                        "收口 task=$taskId source=$source answered=$answered talk=$talk auto=${auto?.result} recording=${recordingFile != null}",
                    )
                    if (auto != null) {
                        // The server's recordId is preferred, then the timeline's, then
                        // activeRecordId.
                        val rid2 = auto.recordId ?: recordId ?: activeRecordId
                        activeRecordId = null
                        _ui.update {
                            it.copy(
                                activeCall = null,
                                dialing = false,
                                inCall = false,
                                answered = answered,
                                lastTalkSeconds = talk,
                                callEnded = false,
                            )
                        }
                        val alertText = auto.hint
                            ?: "已自动记录为「${CallResultLabels.resultText(auto.result)}」"
                        toast(listOf(alertText, recordingNote).filterNotNull().joinToString("；"))
                        openPostCall(rid2)
                        refreshWorkbench()
                    } else {
                        // With no automatic result, callEnded = true leaves the result choice to
                        // the user.
                        runCatching { repo.hangup(taskId) }
                        _ui.update {
                            it.copy(
                                dialing = false,
                                inCall = false,
                                answered = answered,
                                lastTalkSeconds = talk,
                                callEnded = true,
                            )
                        }
                        // A null talk means the duration is unknown, while 0 means not answered.
                        // The message separates a missing permission from a missing log entry.
                        val resultText = if (talk != null) {
                            if (talk > 0) "通话已结束，接通 ${talk}s，请选择结果" else "通话已结束，未接通，请选择结果"
                        } else if (!CallLogReader.hasPermission(ctx)) {
                            "通话已结束，但未授予「通话记录」权限，读不到通话时长，无法标记「接通完毕」。" +
                                "请到 设置 → 应用 → 链呼话务员 → 权限 打开；若选项是灰色，先在应用信息右上角 ⋮ 里选「允许受限制的设置」"
                        } else {
                            "通话已结束，但通话记录里没找到这通电话，读不到通话时长，请选择结果"
                        }
                        toast(listOf(resultText, recordingNote).filterNotNull().joinToString("；"))
                    }
                }
            }
        } finally {
            // The cleanup runs on success, on an exception and on cancellation, so the next call
            // starts from clean state.
            tracker?.release()
            tracker = null
            recorder = null
            hangingUp = false
            callEnding = false
            pendingManualResult = null
            evidenceBusy.set(false)
        }
    }

}
