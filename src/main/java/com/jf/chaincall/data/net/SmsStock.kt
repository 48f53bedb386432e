package com.jf.chaincall.data.net

/** 库存. */
data class SmsStock(
    val bizTypeId: Long? = null,
    val code: String? = null,
    val name: String? = null,
    val pendingStock: Long = 0,
)
