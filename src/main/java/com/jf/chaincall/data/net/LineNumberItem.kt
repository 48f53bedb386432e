/*
 * Describes one line number with its masked mobile, status flags and today's usage counters.
 */
package com.jf.chaincall.data.net

/**
 * Counters default to zero, while the daily limits stay null when no value is given.
 */
data class LineNumberItem(
    val id: Long? = null,
    val mobile: String? = null,
    val mobileMasked: String? = null,
    val status: Int? = null,
    val isDefault: Int? = null,
    val remark: String? = null,
    val active: Boolean = false,
    val todayCallCount: Int = 0,
    val todayConnectedCount: Int = 0,
    val todaySmsCount: Int = 0,
    val dailyConnectedLimit: Int? = null,
    val dailySmsLimit: Int? = null,
)
