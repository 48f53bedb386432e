package com.jf.chaincall.probe

/**
 * 单场景的一次探测记录。
 */
data class ProbeAttempt(
    val scenario: ProbeScenario,
    val outcome: ProbeOutcome,
    val detail: String = "",
    val detectSeconds: Int = 0,   // 检出耗时（秒）
    val autoHangupOk: Boolean? = null, // 是否自动挂断；null=未知
    val startedAt: Long = System.currentTimeMillis(),
)
