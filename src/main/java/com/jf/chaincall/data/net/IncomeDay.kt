/*
 * Holds one day's income amount and entry count, all fields defaulted.
 */
package com.jf.chaincall.data.net

data class IncomeDay(val day: String? = null, val amount: Double = 0.0, val count: Long = 0)
