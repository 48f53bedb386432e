package com.jf.chaincall.data.net

/**
 * 绑定/更新收款账户
 */
data class BindPayoutAccountReq(
    val channelType: String,
    val accountName: String,
    val accountNo: String,
    val accountExtra: String? = null,
    val asDefault: Boolean = false,
)
