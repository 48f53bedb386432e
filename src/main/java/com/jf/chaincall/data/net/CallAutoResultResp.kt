/*
 * Holds a reply about a task's call result; degraded defaults to false, and every other field may
 * be null.
 */
package com.jf.chaincall.data.net

data class CallAutoResultResp(
    val taskId: Long? = null,
    val recordId: Long? = null,
    val result: Int? = null,
    val degraded: Boolean = false,
    val degradeReason: String? = null,
    val recordingMissing: Int? = null,
    val hint: String? = null
)
