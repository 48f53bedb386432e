package com.jf.chaincall.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.update.ApkUpdater
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var _ui: MutableStateFlow<UiState>
    private lateinit var repo: AppRepository
    private lateinit var apkUpdater: ApkUpdater

    /** 提交异常反馈  */
    fun submitFeedback(category: String, content: String, onDone: () -> Unit) {
        // The record id is taken here so later updates reach this record even if the post-call
        // state changes.
        val pc = _ui.value.postCall ?: return
        val txt = content.trim()
        if (txt.isBlank()) {
            toast("请填写反馈内容")
            return
        }
        updatePostCall(pc.recordId) { it.copy(feedbackSending = true) }
        viewModelScope.launch {
            try {
                val item = repo.submitFeedback(pc.recordId, category, txt)
                updatePostCall(pc.recordId) { it.copy(feedbacks = it.feedbacks + item, feedbackSending = false) }
                toast("反馈已提交")
                onDone()
            } catch (e: Exception) {
                updatePostCall(pc.recordId) { it.copy(feedbackSending = false) }
                toast(err(e))
            }
        }
    }

    private var popupLoading = false
    private var updateChecking = false

    private var lastAutoCheckAt = 0L

    /** 拉取弹窗通知队列（登录后） */
    fun loadPopups() {
        // A queue that is still pending is not replaced.
        if (!_ui.value.loggedIn || popupLoading || _ui.value.popupQueue.isNotEmpty()) return
        popupLoading = true
        viewModelScope.launch {
            try {
                val notices = repo.noticePopups().filter { it.id != null }
                _ui.update { it.copy(popupQueue = notices) }
            } catch (e: Exception) {
                // 弹窗拉取失败时静默忽略
            } finally {
                popupLoading = false
            }
        }
    }

    fun checkAppUpdate(manual: Boolean = false) {
        if (!_ui.value.loggedIn) return
        val now = System.currentTimeMillis()
        // Automatic checks run at most once per 2000 ms; manual checks skip this throttle but
        // still wait for any check already running.
        if (!manual && now - lastAutoCheckAt < 2000) return
        if (updateChecking) return
        if (!manual) lastAutoCheckAt = now
        updateChecking = true
        viewModelScope.launch {
            try {
                val info = repo.appVersion("1.0.12", 13)
                val currentUpdate = _ui.value.appUpdate
                if (!info.hasUpdate()) {
                    if (manual) toast("已是最新版本")
                    // A prompt whose download is in progress is kept even when the server reports
                    // no update.
                    if (currentUpdate != null && !currentUpdate.downloading) {
                        _ui.update { it.copy(appUpdate = null) }
                    }
                    return@launch
                }

                val version = info.appVersion!!.trim()
                val url = resolveDownloadUrl(info.downloadUrl!!.trim())
                // The same version is already downloading or downloaded, so rebuilding the prompt
                // would reset its progress.
                if (currentUpdate?.version == version && (currentUpdate.downloading || currentUpdate.ready)) {
                    return@launch
                }
                // An already cached APK for this version and checksum is shown as ready at 100%.
                val cached = apkUpdater.cachedApk(version, info.fileMd5)
                _ui.update {
                    it.copy(
                        appUpdate = AppUpdatePrompt(
                            version = version,
                            force = info.force,
                            desc = info.updateDesc ?: "",
                            downloadUrl = url,
                            fileMd5 = info.fileMd5,
                            progress = if (cached != null) 100 else 0,
                            ready = cached != null,
                            localPath = cached?.absolutePath,
                        )
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still ends when the scope is
                // cancelled.
                throw e
            } catch (e: Exception) {
                if (manual) toast(e.toUserMessage("检查更新失败"))
            } finally {
                // Runs on the early returns too, so the next check is never blocked.
                updateChecking = false
            }
        }
    }
}
