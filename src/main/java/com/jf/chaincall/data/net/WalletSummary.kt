package com.jf.chaincall.data.net

/** 钱包汇总 */
data class WalletSummary(
    val assetCode: String? = null,
    val availableAmt: Double = 0.0,   // 可用
    val frozenAmt: Double = 0.0,      // 冻结中
    val qcHeldAmt: Double = 0.0,      // 质控扣留
    val pendingAmt: Double = 0.0,     // 待处理
    val totalAmt: Double = 0.0,       // 资金总额
    val disputeHours: Int? = null,    // 异议时效（小时）
)
