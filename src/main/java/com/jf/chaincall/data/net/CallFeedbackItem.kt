/*
 * Holds one feedback entry linked to a call record; every field may be null.
 */
package com.jf.chaincall.data.net

data class CallFeedbackItem(
    val id: Long? = null,
    val callRecordId: Long? = null,
    val category: String? = null,
    val content: String? = null,
    val createdTime: String? = null
)
