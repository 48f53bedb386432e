/*
 * Draws a full-width outlined button, placed as a lazy list item, that asks callRecordsScreenLoad
 * for more call records when pressed. All paging data lives in the shared mutable states passed
 * in: loading flag, chosen day, request counter, page, loaded items and total. The button reads
 * none of these values itself. It hands the holders to the loader with reset set to false. The
 * button's enabled flag and its label both derive from the same loading state.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.CallRecordItem
import com.jf.chaincall.util.OrderDay
import kotlinx.coroutines.CoroutineScope

private class CallRecordsScreenLoadingButton(
    private val scope: CoroutineScope,
    private val repository: AppRepository,
    private val model: AppViewModel,
    private val loading: MutableState<Boolean>,
    private val day: MutableState<OrderDay?>,
    private val request: MutableIntState,
    private val page: MutableIntState,
    private val items: MutableState<List<CallRecordItem>>,
    private val total: MutableLongState
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        OutlinedButton(
            onClick = remember(scope, repository, model) {
                {
                    callRecordsScreenLoad(
                        scope    = scope,
                        loading  = loading,
                        day      = day,
                        request  = request,
                        page     = page,
                        repo     = repository,
                        items    = items,
                        total    = total,
                        model    = model,
                        reset    = false
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled  = !callRecordsScreenLoading(loading)
        ) {
            CallRecordsScreenLoadingLabel(loading)
        }
    }
}
