/*
 * Represents the day an order list is filtered by, and turns it into a display label and a pair of
 * start and end timestamp strings. label and range both take today as a parameter that defaults to
 * the device clock, so Today and Yesterday resolve at call time while Custom keeps a fixed date.
 */
package com.jf.chaincall.util

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * 订单按日期筛选的维度。
 */
sealed class OrderDay {
    /** 全部日期，不限时间范围。 */
    data object All : OrderDay()
    data object Today : OrderDay()
    data object Yesterday : OrderDay()

    /** 任选一天：记录选定的日期本身，取范围时再拼出当天起止时间。 */
    data class Custom(val day: LocalDate) : OrderDay()

    companion object {
        private val DAY = DateTimeFormatter.ofPattern("M月d日")
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** 日期选择器的 UTC 毫秒 → 选中的日期（按 UTC 换算，绕开设备时区）。 */
        fun fromPickerMillis(millis: Long): LocalDate =
            Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
    }

    /** 显示标签：全部/今天/昨天/M月d日。 */
    fun label(today: LocalDate = LocalDate.now()): String = when (this) {
        All -> "全部"
        Today -> "今天"
        Yesterday -> "昨天"
        is Custom -> when (day) {
            // A Custom day equal to today or the day before gets the same label as Today or
            // Yesterday, so picking the current date shows 今天 rather than a month-day label.
            today -> "今天"
            today.minusDays(1) -> "昨天"
            else -> day.format(DAY)
        }
    }

    /**
     * 该日的时间范围：闭区间 (day 00:00:00, day 23:59:59)。[All] 返回 null。
     */
    fun range(today: LocalDate = LocalDate.now()): Pair<String, String>? {
        // Today and Yesterday are resolved against the today argument, not a stored date.
        val day = when (this) {
            All -> return null
            Today -> today
            Yesterday -> today.minusDays(1)
            is Custom -> this.day
        }
        return day.atStartOfDay().format(TIME) to day.atTime(23, 59, 59).format(TIME)
    }
}
