/*
 * Holds one member row: every field is nullable except the two today counts, which default to
 * zero.
 */
package com.jf.chaincall.data.net

data class TeamMemberItem(
    val id: Long? = null,
    val nickname: String? = null,
    val mobileMasked: String? = null,
    val status: Int? = null,
    val createdTime: String? = null,
    val todayCompletedCnt: Long = 0,
    val todayApprovedClaimCnt: Long = 0,
)
