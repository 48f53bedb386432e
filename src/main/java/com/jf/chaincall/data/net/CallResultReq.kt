/*
 * Sends a task's numeric call result; neither field may be null.
 */
package com.jf.chaincall.data.net

data class CallResultReq(
    val taskId: Long,
    val result: Int
)
