/*
 * Tells whether a follow-up SMS may be sent, and its state; sendable defaults to false, all else
 * to null.
 */
package com.jf.chaincall.data.net

data class FollowUpSmsView(
    val sendable: Boolean = false,
    val reason: String? = null,
    val content: String? = null,
    val sendStatus: String? = null,
    val settleStatus: String? = null,
    val mobile: String? = null,
    val remainSeconds: Long? = null,
    val logId: Long? = null
)
