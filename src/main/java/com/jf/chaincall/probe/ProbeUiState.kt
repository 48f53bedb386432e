package com.jf.chaincall.probe

/** 探测界面状态 */
data class ProbeUiState(
    val running: ProbeScenario? = null,
    val countdown: Int = 0,
    val phase: String = "",
    val attempts: List<ProbeAttempt> = emptyList(),
    val recorders: List<RecorderProbeRow> = emptyList()
)
