/*
 * Renders a full-width outlined load-more button for the withdraw-record list. Clicking it calls
 * loadWithdrawRecords with the caller's shared loading, page, items and total state holders. The
 * button reads loading to disable itself and switch its label.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.WithdrawRecordItem
import kotlinx.coroutines.CoroutineScope

/**
 * 延迟列表末尾「加载更多」按钮（与 [loadWithdrawRecords] 配合）。
 */
internal class LoadMoreFooter(
    private val scope: CoroutineScope,
    private val repo: AppRepository,
    private val vm: AppViewModel,
    private val loading: MutableState<Boolean>,
    private val page: MutableIntState,
    private val items: MutableState<List<WithdrawRecordItem>>,
    private val total: MutableLongState,
) {
    @Composable
    operator fun invoke() {
        // The click lambda is remembered and rebuilt only when scope, repo or vm change; it
        // captures the state holder objects themselves, so it sees their current values at click
        // time.
        val onClick = remember(scope, repo, vm) {
            { loadWithdrawRecords(scope, loading, page, repo, items, total, vm, false) }
        }
        // Disabling on loading keeps clicks from overlapping while a load is in progress.
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading.value,
        ) {
            Text(if (loading.value) "加载中…" else "加载更多")
        }
    }
}
