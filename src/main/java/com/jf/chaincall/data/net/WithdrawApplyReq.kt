package com.jf.chaincall.data.net

/**
 * 提现申请请求体。
 */
data class WithdrawApplyReq(
    val walletCode: String,
    val withdrawAccountId: Long,
    val amount: Double,
    val payPassword: String,
)
