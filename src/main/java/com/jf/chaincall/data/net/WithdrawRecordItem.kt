/*
 * Data holder for one withdrawal record: order identity, channel, amounts, payee account, status
 * and creation time.
 */
package com.jf.chaincall.data.net

/**
 * All properties are nullable with null defaults, and createdTime is kept as an unparsed String.
 */
data class WithdrawRecordItem(
    val id: Long?                = null,
    val orderNo: String?         = null,
    val walletCode: String?      = null,
    val channelName: String?     = null,
    val channelType: String?     = null,
    val amount: Double?          = null,
    val fee: Double?             = null,
    val realAmount: Double?      = null,
    val accountNo: String?       = null,
    val accountExtra: String?    = null,
    val status: String?          = null,
    val failReason: String?      = null,
    val createdTime: String?     = null,
)
