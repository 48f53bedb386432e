package com.jf.chaincall.sms

/**
 * 短信的发送线路信息。
 */
data class SmsFromLine(
    val subscriptionId: Long?,
    val mobile: String?,
    val simSlot: Int?,
)
