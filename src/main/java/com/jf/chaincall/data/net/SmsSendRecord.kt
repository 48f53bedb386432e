package com.jf.chaincall.data.net

/** 发送记录. */
data class SmsSendRecord(
    val id: Long? = null,
    val mobileMasked: String? = null,
    val fromMobile: String? = null,
    val fromSimSlot: Int? = null,
    val bizTypeName: String? = null,
    val content: String? = null,
    val status: String? = null,
    val result: Int? = null,
    val failReason: String? = null,
    val commissionAmount: Double? = null,
    val settleStatus: String? = null,
    val sentAt: String? = null,
    val finishedAt: String? = null,
    val createdTime: String? = null,
)
