/*
 * Submits a new pay password, confirmed by the login password, through the repository and reports
 * the result via the view model.
 */
package com.jf.chaincall.ui

import androidx.compose.runtime.MutableState
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.SetPayPasswordReq
import com.jf.chaincall.data.net.toUserMessage

internal suspend fun submitPayPassword(
    repository: AppRepository,
    loginPwd: String,
    newPwd: String,
    model: AppViewModel,
    showSetPwd: MutableState<Boolean>,
) {
    // Any thrown error lands in onFailure, which only notifies, so showSetPwd is left unchanged.
    runCatching { repository.setPayPassword(SetPayPasswordReq(loginPwd, newPwd)) }
        .onSuccess {
            model.notify("支付密码已设置")
            showSetPwd.value = false
        }.onFailure { model.notify(it.toUserMessage("设置失败")) }
}
