/*
 * Data holder for a withdrawal quote: fee, net amount, asset codes, and price and rate figures.
 */
package com.jf.chaincall.data.net

/**
 * Every property defaults to null, so any missing value must be handled before use.
 */
data class WithdrawQuote(
    val fee: Double? = null,
    val realAmount: Double? = null,
    val assetCode: String? = null,
    val payoutAssetCode: String? = null,
    val exchangeCode: String? = null,
    val marketPrice: Double? = null,
    val offsetPrice: Double? = null,
    val exchangeRate: Double? = null,
    val targetAmount: Double? = null,
)
