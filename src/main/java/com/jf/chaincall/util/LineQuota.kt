/*
 * Formats daily usage-against-limit text for calls, connections, SMS and dial numbers, and decides
 * whether another item may be added. A null or non-positive limit means unlimited, and null counts
 * display as 0.
 */
package com.jf.chaincall.util

object LineQuota {
    fun unlimited(limit: Int?): Boolean = limit == null || limit <= 0

    fun usage(used: Int?, limit: Int?): String {
        val value = used ?: 0
        return if (unlimited(limit)) {
            "$value / 不限"
        } else {
            "$value / $limit"
        }
    }

    fun summary(calls: Int?, connected: Int?, connectedLimit: Int?, sms: Int?, smsLimit: Int?): String =
        "拨打 ${calls ?: 0} · 接通 ${usage(connected, connectedLimit)} · 短信 ${usage(sms, smsLimit)}"

    fun ownSummary(calls: Int?, connected: Int?, sms: Int?): String =
        "拨打 ${calls ?: 0} · 接通 ${connected ?: 0} · 短信 ${sms ?: 0}"

    /**
     * Returns an empty string when both quotas remain.
     */
    fun exhaustedHint(callQuotaLeft: Boolean, smsQuotaLeft: Boolean): String = when {
        !callQuotaLeft && !smsQuotaLeft -> "本机号码今日成功接通与短信都已到平台上限"
        !callQuotaLeft -> "本机号码今日成功接通已到平台上限，短信仍可接单"
        !smsQuotaLeft -> "本机号码今日短信已到平台上限，外呼仍可接单"
        else -> ""
    }

    fun dialNumbersText(used: Int?, max: Int?): String =
        if (unlimited(max)) {
            "今天已用 ${used ?: 0} 个拨出号码"
        } else {
            "今天已用 ${used ?: 0} / $max 个拨出号码，换卡也算"
        }

    fun countText(count: Int, max: Int?): String =
        if (unlimited(max)) "已添加 $count 条" else "$count / $max"

    /**
     * max!! only runs after unlimited(max) is false, so max is non-null there; count 3 with max 3
     * returns false.
     */
    fun canAdd(count: Int, max: Int?): Boolean =
        unlimited(max) || count < max!!
}
