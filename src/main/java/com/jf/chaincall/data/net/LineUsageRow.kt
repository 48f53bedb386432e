/*
 * One day's counts and limits; counts and limits default to zero, the other fields to null.
 */
package com.jf.chaincall.data.net

data class LineUsageRow(
    val lineNumberId: Long? = null,
    val bizMobileMasked: String? = null,
    val day: String? = null,
    val callCount: Int = 0,
    val connectedCount: Int = 0,
    val smsCount: Int = 0,
    val connectedLimit: Int = 0,
    val smsLimit: Int = 0,
)
