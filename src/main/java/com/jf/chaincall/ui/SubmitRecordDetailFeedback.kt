/*
 * Sends one feedback entry for a call record and updates the screen state with the outcome.
 */
package com.jf.chaincall.ui

import androidx.compose.runtime.MutableState
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.CallFeedbackItem
import com.jf.chaincall.data.net.toUserMessage

private suspend fun submitRecordDetailFeedback(
    repo: AppRepository,
    recordId: Long,
    category: String,
    content: String,
    onDone: () -> Unit,
    vm: AppViewModel,
    feedbacks: MutableState<List<CallFeedbackItem>>,
    submitting: MutableState<Boolean>,
) {
    runCatching {
        repo.submitFeedback(recordId, category, content.trim())
    }.onSuccess {
        // Builds a new list with the returned item appended, so the state holds a changed value.
        feedbacks.value = feedbacks.value + it
        onDone()
        vm.notify("反馈已提交")
    }.onFailure {
        vm.notify(it.toUserMessage("提交失败"))
    }
    // Runs after either branch, so the submitting flag is cleared on both success and failure.
    submitting.value = false
}
