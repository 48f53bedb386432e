/*
 * Groups per-day income rows under an overall amount and count.
 */
package com.jf.chaincall.data.net

data class IncomeHistory(
    val totalAmt: Double = 0.0,
    val totalCnt: Long = 0,
    val days: List<IncomeDay> = emptyList(),
)
