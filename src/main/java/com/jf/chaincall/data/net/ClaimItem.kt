/*
 * Every field is nullable and defaults to null, so an instance can be built with any subset of
 * values and callers must check each one before use.
 */
package com.jf.chaincall.data.net

data class ClaimItem(
    val id: Long? = null,
    val callRecordId: Long? = null,
    val bizTypeName: String? = null,
    val selfFee: Double? = null,
    val commissionTotal: Double? = null,
    val totalAmount: Double? = null,
    val status: String? = null,
    val settled: Int? = null,
    val source: String? = null,
    val auditRemark: String? = null,
    val createdTime: String? = null
)
