package com.jf.chaincall.data.net

/** 提现渠道及配置 */
data class WithdrawChannel(
    val channelCode: String? = null,
    val channelName: String? = null,
    val channelType: String? = null,   // 渠道类型
    val feeRate: Double? = null,       // 手续费率
    val feeFixed: Double? = null,      // 手续费固定金额
    val minAmount: Double? = null,
    val maxAmount: Double? = null,
    val dailyLimit: Double? = null,
    val applyStart: String? = null,
    val applyEnd: String? = null,
)
