package com.jf.chaincall.util

/** 通话结果 / 企业确认 → 文案。 */
object CallResultLabels {
    fun resultText(result: Int?): String =
        when (result) {
            1 -> "挂机"
            2 -> "未接"
            3 -> "接通挂机"
            4 -> "接通完毕"
            else -> "-"
        }

    fun confirmText(result: Int?, confirm: Int?): String {
        // 结果 1/2/3 表示未接通完毕
        val notCompleted = result == 1 || result == 2 || result == 3
        return when (confirm) {
            1 -> if (notCompleted) "已认可" else "有效"
            2 -> if (notCompleted) "已退回" else "无效"
            else -> "待核对"
        }
    }
}
