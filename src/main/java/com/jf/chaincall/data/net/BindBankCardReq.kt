package com.jf.chaincall.data.net

/**
 * 绑定/更新银行卡
 */
data class BindBankCardReq(
    val bankId: Long,
    val accountName: String,
    val accountNo: String,
    val asDefault: Boolean = false,
)
