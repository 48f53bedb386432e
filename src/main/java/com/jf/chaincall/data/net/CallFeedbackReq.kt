/*
 * Carries a feedback category and its text; both are required non-null strings.
 */
package com.jf.chaincall.data.net

data class CallFeedbackReq(
    val category: String,
    val content: String
)
