package com.jf.chaincall.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jf.chaincall.call.CallLogReader
import com.jf.chaincall.call.CallRecordAccessibilityService
import com.jf.chaincall.call.CallRecordingController
import com.jf.chaincall.call.CallStateTracker
import com.jf.chaincall.call.SystemCallRecordingFinder
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.log.AppLog
import com.jf.chaincall.update.ApkUpdater
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class, kotlinx.coroutines.FlowPreview::class)
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = AppRepository(application, viewModelScope)
    private val _ui = MutableStateFlow(UiState())

    private companion object

    private var pendingDial: UnplacedDial? = null
    private var unplacedDial: UnplacedDial? = null
    private var downloadJob: Job? = null
    private var recorder: CallRecordingController? = null
    private var tracker: CallStateTracker? = null
    private val evidenceBusy = AtomicBoolean(false)
    private val apkUpdater = ApkUpdater(application)

    fun confirmUpdate() {
        val info = _ui.value.appUpdate ?: return
        // A package that is already downloaded is installed directly rather than downloaded again.
        if (info.ready && !info.apkPath.isNullOrBlank()) {
            installDownloaded(File(info.apkPath))
            return
        }
        if (info.downloading) return

        // 标记为下载中并重置进度
        _ui.update { it.copy(appUpdate = info.copy(downloading = true, progress = 0)) }

        downloadJob?.cancel()
        downloadJob = viewModelScope.launch {
            try {
                val file = apkUpdater.download(
                    info.version,
                    info.url,
                    info.fileMd5,
                ) { progress ->
                    _ui.update { s ->
                        val cur = s.appUpdate
                        // Progress is applied only while the shown update is still this version,
                        // so a late callback from an older download cannot overwrite a newer
                        // entry.
                        if (cur != null && cur.version == info.version) {
                            s.copy(appUpdate = cur.copy(progress = progress))
                        } else s
                    }
                }
                // 下载并校验完成：记录安装包路径
                _ui.update { s ->
                    val cur = s.appUpdate
                    // If the update entry was dismissed meanwhile, the finished file is not
                    // recorded.
                    if (cur != null) {
                        s.copy(
                            appUpdate = cur.copy(
                                downloading = false,
                                ready = true,
                                progress = 100,
                                apkPath = file.absolutePath,
                            ),
                        )
                    } else s
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled or restarted download ends quietly
                // instead of clearing the flag and showing a failure toast.
                throw e
            } catch (e: Exception) {
                _ui.update { s ->
                    val cur = s.appUpdate
                    if (cur != null) {
                        s.copy(
                            appUpdate = cur.copy(
                                downloading = false,
                            ),
                        )
                    } else s
                }
                val msg = when {
                    // This exact exception message gets its own verification-failed text; every
                    // other error goes through the generic mapping.
                    e.message == "md5 mismatch" -> "安装包校验失败"
                    else -> e.toUserMessage("下载失败")
                }
                toast(msg)
            }
        }
    }

    fun dismissUpdate() {
        val info = _ui.value.appUpdate ?: return
        // Forced updates and running downloads cannot be dismissed.
        if (info.force || info.downloading) return
        downloadJob?.cancel()
        apkUpdater.cancel()
        _ui.update { it.copy(appUpdate = null) }
    }

    /** 从「请允许安装」设置页返回后继续安装。 */
    fun continuePendingInstall() {
        apkUpdater.continueAfterPermission()
    }

    private fun installDownloaded(file: File) {
        when (val outcome = apkUpdater.install(file)) {
            is ApkUpdater.InstallOutcome.NeedPermission ->
                toast("请允许安装未知应用，返回后将继续安装")
            is ApkUpdater.InstallOutcome.Failed -> toast(outcome.message)
            ApkUpdater.InstallOutcome.Started -> Unit
        }
    }

    private fun resolveDownloadUrl(url: String): String {
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        val base = "https://api.service.example/".trimEnd('/')
        return if (url.startsWith("/")) "$base$url" else "$base/$url"
    }

    fun dismissPopup(id: Long, type: String) {
        // The popup leaves the queue before the server call, and a failing call is swallowed, so
        // it stays hidden either way.
        _ui.update { it.copy(popupQueue = it.popupQueue.filterNot { n -> n.id == id }) }
        viewModelScope.launch { runCatching { repo.dismissNotice(id, type) } }
    }

    fun repository(): AppRepository = repo

    private fun beginLocalCallSession(taskId: Long, recordId: Long?, mobile: String) {
        // Any earlier session is released before a new recorder and tracker are created, and the
        // busy flag starts cleared for this call.
        releaseCallSession(keepBusy = false)
        evidenceBusy.set(false)
        val application = getApplication<Application>()
        val controller = CallRecordingController(application)
        recorder = controller
        val hasPhone = ContextCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        val tracker = CallStateTracker(
            application,
            {
                // On off-hook the call counts as placed, so the watchdog and both dial records are
                // cleared before recording starts on the IO dispatcher.
                AppLog.i("Workbench", "摘机 task=$taskId record=$recordId")
                cancelDialWatchdog()
                unplacedDial = null
                pendingDial = null
                _ui.update { it.copy(inCall = true, dialing = false) }
                viewModelScope.launch(Dispatchers.IO) { controller.start(taskId) }
            },
            { timeline ->
                viewModelScope.launch { syncTimeline(timeline) }
            },
        )
        tracker.begin(taskId, recordId, mobile)
        this.tracker = tracker
        // Without phone-state permission the off-hook callback never fires, so recording begins at
        // once instead.
        viewModelScope.launch(Dispatchers.IO) {
            // 无电话状态权限时感知不到摘机，直接开始录音
            if (!hasPhone) controller.start(taskId)
        }
    }

    fun armCallSession() {
        val ctx = getApplication<Application>()
        val tracker = this.tracker ?: return
        // Does nothing unless a tracker with a current session exists.
        val session = tracker.currentSession() ?: return
        val taskId = session.taskId
        tracker.ensureListening()
        // Recording starts here only if the off-hook callback has not already started it, so one
        // call never gets a second start.
        recorder?.let { ctrl ->
            if (!ctrl.wasStarted()) {
                viewModelScope.launch(Dispatchers.IO) { ctrl.start(taskId) }
            }
        }
        val missing = mutableListOf<String>()
        if (!granted(ctx, Manifest.permission.READ_PHONE_STATE)) missing.add("电话")
        if (!CallLogReader.hasPermission(ctx)) missing.add("通话记录")
        if (!granted(ctx, Manifest.permission.RECORD_AUDIO)) missing.add("麦克风")
        if (!SystemCallRecordingFinder.hasPermission(ctx)) missing.add("音乐和音频")
        // At most one toast is shown: missing permissions take priority, then the system capture
        // permission, then the accessibility service.
        if (missing.isNotEmpty()) {
            toast("未授予「${missing.joinToString("、")}」权限，本通无法自动标记结果或录音。请到 设置 → 应用 → 链呼话务员 → 权限 打开；若选项是灰色，先在应用信息右上角 ⋮ 里选「允许受限的设置」")
        } else if (granted(ctx, Manifest.permission.CAPTURE_AUDIO_OUTPUT)) {
            toast("已获得系统通话录音权限，本通录双方声音")
        } else if (CallRecordAccessibilityService.isEnabled(ctx)) {
            toast("通话录音已就绪，接通后开免提可录清对方声音")
        }
    }

    private fun granted(ctx: Application, permission: String): Boolean =
        ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED
}
