/*
 * Turns the codes for feedback category, attached SMS, SMS task and settlement status into Chinese
 * display text. Every function is a pure lookup, and an unknown code comes back unchanged. A null
 * or blank input gives "-", null or a default text, depending on the function. Settlement codes
 * are matched after uppercasing and SMS-task codes after lowercasing, while the attached-SMS maps
 * match exactly.
 */
package com.jf.chaincall.util

/** 附带短信 / 短信任务 / 通话反馈：状态码 → 文案。未知状态原样显示。 */
object FollowUpLabels {
    /** 反馈分类（code, 文案）；表单默认选第一项，不可为空。 */
    val FEEDBACK_CATEGORIES: List<Pair<String, String>> = listOf(
        "CUSTOMER" to "客户问题",
        "LINE" to "线路问题",
        "OTHER" to "其他",
    )

    /**
     * The lookup falls back to the raw code and then to "-" when the code is null. For example,
     * "LINE" gives 线路问题, "X" gives "X" and null gives "-".
     */
    fun feedbackCategory(code: String?): String =
        FEEDBACK_CATEGORIES.firstOrNull { it.first == code }?.second ?: code ?: "-"

    /** 通话小记上的附带短信标记；无附带短信（null）不出标记。 */
    fun attachedSmsMark(status: String?): String? =
        when (status) {
            // Null returns null so that the call note shows no mark at all. smsStatus differs
            // here, because it shows "-" for null.
            null -> null
            "PENDING" -> "短信待发送"
            "SENT" -> "短信已发送"
            "EXPIRED" -> "短信已过期"
            "FAILED" -> "短信发送失败"
            else -> status
        }

    /** 附带短信发送状态。 */
    fun smsStatus(sendStatus: String?): String =
        when (sendStatus) {
            "PENDING" -> "待发送"
            "SENT" -> "已发送"
            "EXPIRED" -> "已过期"
            "FAILED" -> "发送失败"
            else -> sendStatus ?: "-"
        }

    /** 结算状态；无状态视为待结算。 */
    fun settleStatus(settleStatus: String?): String = smsSettleText(settleStatus) ?: "待结算"

    /** 短信记录的结算文案；空则不显示。 */
    fun smsSettleText(settleStatus: String?): String? =
        if (settleStatus.isNullOrBlank()) null else when (settleStatus.uppercase()) {
            "PENDING" -> "待结算"
            "SETTLED" -> "已结算"
            "FROZEN" -> "冻结中"
            "REVERSED" -> "已冲正"
            else -> settleStatus
        }

    /** 短信任务状态（不区分大小写）。 */
    fun smsTaskStatus(status: String?): String =
        when (status?.lowercase()) {
            "sent" -> "已发送"
            "failed" -> "发送失败"
            "sending" -> "发送中"
            "assigned" -> "待发送"
            else -> status ?: "-"
        }
}
