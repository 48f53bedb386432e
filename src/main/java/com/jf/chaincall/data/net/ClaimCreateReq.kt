/*
 * Holds a single call record id; it has no default, so every instance needs one.
 */
package com.jf.chaincall.data.net

data class ClaimCreateReq(
    val callRecordId: Long
)
