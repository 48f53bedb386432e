package com.jf.chaincall.data.net

/**
 * Only taskId is required; each other field defaults to null when unknown.
 */
data class TaskIdReq(
    val taskId: Long,
    /**
     * 调用本接口时 App 实际选中的 SIM 订阅 id。
     */
    val fromSubscriptionId: Long? = null,
    /**
     * 本机手机号，null/空时不带。
     */
    val fromMobile: String? = null,
    /**
     * 本机 SIM 卡槽，null=未知。
     */
    val fromSimSlot: Int? = null,
    /** 是否启用云端 fallback。 */
    val fromLineFallback: Boolean? = null,
    /** 直接传 line_number id，正常情况留空。 */
    val lineNumberId: Long? = null,
)
