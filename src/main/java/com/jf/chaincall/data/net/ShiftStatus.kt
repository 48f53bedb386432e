package com.jf.chaincall.data.net

/** 开工状态（无进行中则 onShift=false、sessionId=null） */
data class ShiftStatus(
    val onShift: Boolean = false,
    val sessionId: Long? = null,
    val todaySeconds: Long = 0,
    val minRequiredSeconds: Long = 0,
    val reached: Boolean = false,
    val workStart: String? = null,
    val workEnd: String? = null,
)
