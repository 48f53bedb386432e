/*
 * Carries a follow-up SMS status, with an optional failure reason.
 */
package com.jf.chaincall.data.net

data class FollowUpSmsReportReq(
    val status: String,
    val failReason: String? = null
)
