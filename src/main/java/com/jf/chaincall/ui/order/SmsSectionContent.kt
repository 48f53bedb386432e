/*
 * Draws the SMS send section: a title, the total count, one row per loaded record and, when more
 * records remain, a button that fetches the next page. Selecting a row stores its record in
 * smsDetail. Loading is handed to loadMoreSms together with the shared list, total, page and
 * loading holders.
 */
package com.jf.chaincall.ui.order

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.SmsSendRecord
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.components.EmptyState
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.util.OrderDay
import kotlinx.coroutines.CoroutineScope

internal class SmsSectionContent(
    private val scope: CoroutineScope,
    private val repo: AppRepository,
    private val vm: AppViewModel,
    private val smsTotal: MutableState<Long>,
    private val smsItems: MutableState<List<SmsSendRecord>>,
    private val smsDetail: MutableState<SmsSendRecord?>,
    private val smsLoading: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val day: MutableState<OrderDay>,
    private val smsPage: MutableIntState,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            text = "短信发送",
            style = MaterialTheme.typography.titleMedium,
            color = CcColors.text,
        )
        // Shows smsTotal rather than the number of loaded rows, so the figure can be larger than
        // what is listed.
        Text(
            text = "共 ${smsTotal.value} 条（点一条可看正文）",
            style = MaterialTheme.typography.bodySmall,
            color = CcColors.textMuted,
        )
        Spacer(Modifier.height(8.dp))
        if (smsItems.value.isEmpty()) {
            // With no loaded records only the empty state is shown, so the load-more button is
            // hidden even when smsTotal is above zero.
            EmptyState("暂无短信记录", "接单发送后将显示在此")
        } else {
            smsItems.value.forEachIndexed { i, s ->
                if (i > 0) HorizontalDivider(color = CcColors.border)
                // The click lambda is remembered per record, so a row keeps the same callback
                // until its record changes.
                SmsRecordRow(s, remember(s) { { smsDetail.value = s } })
            }
            // More records exist on the server than are loaded so far
            if (smsItems.value.size < smsTotal.value) {
                // For example, with 20 loaded of 45 in total the button is shown. It is disabled
                // while a page is loading or while busy is set, so it cannot start a second fetch
                // while one is running.
                OutlinedButton(
                    onClick = remember(scope, repo, vm) {
                        {
                            loadMoreSms(scope, smsLoading, smsItems, smsTotal, day, repo, smsPage, vm)
                        }
                    },
                    enabled = !smsLoading.value && !busy.value,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                ) {
                    with(SmsLoadMoreLabel(smsLoading)) { invoke() }
                }
            }
        }
    }
}
