package com.jf.chaincall.data.net

/**
 * 提现收款账户。
 */
data class WithdrawAccount(
    val id: Long? = null,
    val channelType: String? = null,
    val accountName: String? = null,
    val accountNo: String? = null,
    val accountExtra: String? = null,
    val bankId: Long? = null,
    val isDefault: Int? = null,
    val status: Int? = null,
    val remark: String? = null,
) {
    /** 账户可用。status==1 可用，null 按可用处理 */
    val usable: Boolean get() = status == null || status == 1
}
