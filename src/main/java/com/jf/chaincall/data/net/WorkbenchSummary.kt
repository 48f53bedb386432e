/*
 * Immutable holder of workbench counters and a settled-income amount; each field defaults to zero
 * when omitted.
 */
package com.jf.chaincall.data.net

data class WorkbenchSummary(
    val totalCnt: Long = 0,
    val hangupCnt: Long = 0,
    val noAnswerCnt: Long = 0,
    val answeredHangupCnt: Long = 0,
    val completedCnt: Long = 0,
    val answeredCnt: Long = 0,
    val settledIncome: Double = 0.0
)
