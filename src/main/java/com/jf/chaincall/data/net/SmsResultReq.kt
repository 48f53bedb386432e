/*
 * Holds a numeric result for one task identified by taskId, with optional status, failure and
 * sending-line details.
 */
package com.jf.chaincall.data.net

/**
 * Every field except taskId and result defaults to null, so callers pass only the details they
 * have.
 */
data class SmsResultReq(
    val taskId: Long,
    val result: Int,
    val sendStatusCode: String? = null,
    val delivered: Boolean? = null,
    val failReason: String? = null,
    val rawJson: String? = null,
    val fromSubscriptionId: Long? = null,
    val fromMobile: String? = null,
    val fromSimSlot: Int? = null,
    val fromLineFallback: Boolean? = null,
)
