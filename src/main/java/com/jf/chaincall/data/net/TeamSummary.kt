package com.jf.chaincall.data.net

// ========== 我的团队 ==========

data class TeamSummary(
    val memberCnt: Long = 0,
    val todayCompletedCnt: Long = 0,
    val todayApprovedClaimCnt: Long = 0,
    val todayApprovedSelfFee: Double = 0.0,
    val inviteCode: String? = null,
    val levelCnt: Int = 0,
    val levels: List<TeamLevelStat>? = null,
)
