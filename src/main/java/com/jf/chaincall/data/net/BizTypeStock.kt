package com.jf.chaincall.data.net

/**
 * 我的库存中单条业务类型（含默认费率配置）
 */
data class BizTypeStock(
    val bizTypeId: Long? = null,
    val code: String? = null,
    val name: String? = null,
    val defaultAgentFee: Double? = null,
    val pendingStock: Long = 0L
)
