/*
 * Builds the outgoing-line label from a trimmed number and a zero-based SIM slot shown 1-based
 * (slot 0 → 卡1).
 */
package com.jf.chaincall.util

object OutboundLine {
    fun text(mobile: String?, simSlot: Int?): String {
        val number = mobile?.trim().orEmpty()
        val card = simSlot?.let { "卡${it + 1}" }
        return when {
            number.isNotEmpty() && card != null -> "发出 $number（$card）"
            number.isNotEmpty() -> "发出 $number"
            card != null -> "发出 $card"
            else -> "发出号未记录"
        }
    }
}
