/*
 * Shows a horizontally scrolling row of day-filter chips and reports the chosen OrderDay through
 * onDay. The caller keeps the current day and passes it back in, which decides which chip is
 * highlighted. The last chip opens a Material date picker dialog. A confirmed date equal to today
 * or yesterday becomes the fixed Today or Yesterday value, and any other date becomes Custom.
 */
package com.jf.chaincall.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.util.OrderDay
import java.time.LocalDate

/** 日子栏：全部 / 今天 / 昨天 + 末尾「选日期」（系统 DatePicker）。 */
@Composable
fun OrderDayBar(day: OrderDay, onDay: (OrderDay) -> Unit) {
    // Only the last chip sets this flag. Confirming or dismissing the dialog clears it, which
    // removes the dialog from composition.
    var picking by remember { mutableStateOf(false) }
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // A chip is highlighted by a type check on the current day. Clicking it only reports the
        // new value; the caller must pass it back for the highlight to change.
        DayChip("全部", day is OrderDay.All) { onDay(OrderDay.All) }
        DayChip("今天", day is OrderDay.Today) { onDay(OrderDay.Today) }
        DayChip("昨天", day is OrderDay.Yesterday) { onDay(OrderDay.Yesterday) }
        // A Custom day whose label reads as today or yesterday is not treated as a custom date.
        // The last chip then shows the plain prompt, unhighlighted.
        val isCustomDate = day is OrderDay.Custom && day.label() != "今天" && day.label() != "昨天"
        DayChip(if (isCustomDate) day.label() else "选日期", isCustomDate) { picking = true }
    }
    if (picking) {
        // The picker state is created inside the if block, so each opening starts fresh with no
        // selected date. Confirming without choosing a date just closes the dialog.
        val state = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { m ->
                        val d = OrderDay.fromPickerMillis(m)
                        // The date is compared with the device's current local date. For example,
                        // picking the day before today yields Yesterday, which lights the third
                        // chip instead of showing a custom label.
                        val today = LocalDate.now()
                        onDay(
                            when (d) {
                                today -> OrderDay.Today
                                today.minusDays(1) -> OrderDay.Yesterday
                                else -> OrderDay.Custom(d)
                            },
                        )
                    }
                    picking = false
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { picking = false }) { Text("取消") } },
        ) { DatePicker(state = state) }
    }
}

/**
 * The outer end padding comes before the background, so it spaces the chips apart. The background,
 * click area and inner padding together form the pill.
 */
@Composable
private fun DayChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text,
        Modifier
            .padding(end = 8.dp)
            .background(if (selected) CcColors.primary else CcColors.card, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) CcColors.card else CcColors.text,
        fontWeight = FontWeight.Medium,
    )
}
