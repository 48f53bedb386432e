package com.jf.chaincall.ui

import com.jf.chaincall.log.AppLog
import kotlinx.coroutines.flow.update

/**
 * 从服务端恢复附带短信的确认入口；
 * 已发送、已过期或无发送记录时清除本地待确认记录。
 */
internal suspend fun AppViewModel.restorePendingFollowUp(recordId: Long, sub: Long?) {
    try {
        // A failed or empty fetch returns early and keeps the local pending record.
        val server = runCatching { repo.followUpSms(recordId) }.getOrNull() ?: return
        // A missing log id counts as resolved.
        val unresolved =
            server.logId != null && server.sendStatus != "SENT" && server.sendStatus != "EXPIRED"
        if (!unresolved) {
            AppLog.i("Workbench", "附带短信待确认记录作废 record=$recordId status=${server.sendStatus}")
            pendingSms.clearFollowUp()
            return
        }
        if (_ui.value.postCall != null) return // 已有通话后状态，不覆盖
        AppLog.i("Workbench", "恢复附带短信确认入口 record=$recordId status=${server.sendStatus}")
        _ui.update {
            it.copy(postCall = PostCallState(
                recordId = recordId,
                subscriptionId = sub,
                followUpSms = server,
                followUpExpired = false,
                followUpConfirmBusy = true
            ))
        }
    } finally {
        // Runs on every exit, including early returns and exceptions, so the flag never stays set.
        restoringFollowUp = false
    }
}
