package com.jf.chaincall.ui

import kotlinx.coroutines.flow.update

/** 开/关接单 */
internal suspend fun AppViewModel.toggleOnline(goOnline: Boolean) {
    try {
        if (goOnline) {
            pendingGoOnlineAfterLine = true
            if (!ensureActiveLineOrShowPicker()) return
            doShiftOn()
        } else {
            val r = repo.shiftOff(false)
            // Only 41001 with the shift still running asks for early-leave confirmation; other
            // results refresh shift state.
            if (r.code == 41001 && !r.ended) {
                // 未满最低工时：弹早退确认
                _ui.update { it.copy(showEarlyLeaveConfirm = true) }
                toast(r.message ?: "未达最低工时，确认后将记早退")
            } else {
                applyShift(repo.shiftStatus())
                toast(r.message ?: "已停止接单")
            }
        }
    } catch (e: Exception) {
        // A failed refresh is swallowed so the original error is still toasted.
        runCatching { applyShift(repo.shiftStatus()) }
        toast(err(e))
    }
}
