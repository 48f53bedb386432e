/*
 * Holds one call outcome for a task; only taskId must be given, and every other field defaults to
 * null.
 */
package com.jf.chaincall.data.net

data class CallAutoResultReq(
    val taskId: Long,
    val recordId: Long? = null,
    val answered: Boolean? = null,
    val ringSeconds: Int? = null,
    val talkSeconds: Int? = null,
    val source: String? = null,
    val rawJson: String? = null
)
