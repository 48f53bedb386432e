package com.jf.chaincall.data.net

/** 工作台待办. */
data class SmsWorkbenchTask(
    val taskId: Long? = null,
    val campaignId: Long? = null,
    val bizTypeId: Long? = null,
    val bizTypeName: String? = null,
    val companyId: Long? = null,
    val companyName: String? = null,
    val mobile: String? = null,
    val mobileMasked: String? = null,
    val content: String? = null,
    val status: String? = null,
)
