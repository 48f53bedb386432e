/*
 * Data holder for withdrawal availability and limits; each property is nullable and defaults to
 * null.
 */
package com.jf.chaincall.data.net

data class WithdrawPolicy(
    val weekdayText: String? = null,
    val windowText: String? = null,
    val dailyCount: Int? = null,
    val usedCount: Long? = null,
    val inFlight: Boolean? = null,
    val open: Boolean? = null,
    val closedReason: String? = null,
)
