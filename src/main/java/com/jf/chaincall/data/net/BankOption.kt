package com.jf.chaincall.data.net

/**
 * 银行常量
 */
data class BankOption(
    val id: Long,
    val bankName: String,
)
