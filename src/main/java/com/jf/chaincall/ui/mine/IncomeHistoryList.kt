/*
 * Shows the income history as one scrolling column. A summary card comes first, followed by one
 * row per entry in list, spaced 8dp apart. data feeds only the summary, and list drives the rows.
 * Tapping a row passes that day's date string to onDay.
 */
package com.jf.chaincall.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jf.chaincall.data.net.IncomeDay
import com.jf.chaincall.data.net.IncomeHistory

@Composable
internal fun IncomeHistoryList(
    data: IncomeHistory?,
    list: List<IncomeDay>,
    onDay: (String) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The summary is always the first item, so it still shows when list is empty or data is
        // null.
        item { IncomeHistorySummary(data) }
        items(list) { d ->
            // 点某日时回调该日期；日期为空则不响应
            val onClick: () -> Unit = remember(d, onDay) { { d.day?.let { onDay(it) } } }
            IncomeDayRow(d, onClick)
        }
    }
}
