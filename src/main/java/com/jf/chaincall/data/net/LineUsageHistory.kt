/*
 * Usage summary with daily limits and per-day rows; every field has a default, so no-argument
 * construction works.
 */
package com.jf.chaincall.data.net

data class LineUsageHistory(
    val lineNumberId: Long? = null,
    val bizMobileMasked: String? = null,
    val from: String? = null,
    val to: String? = null,
    val earliestDay: String? = null,
    val dailyConnectedLimit: Int = 0,
    val dailySmsLimit: Int = 0,
    val rows: List<LineUsageRow> = emptyList(),
)
