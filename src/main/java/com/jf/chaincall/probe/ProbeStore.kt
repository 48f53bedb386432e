/*
 * Holds one process-wide ProbeUiState in a StateFlow: begin, tick and finish move a scenario
 * through countdown to its result, and observers read state.
 */
package com.jf.chaincall.probe

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * 全局探测状态（进程内单例）。
 */
object ProbeStore {

    private val _state = MutableStateFlow(ProbeUiState())
    val state: StateFlow<ProbeUiState> = _state

    fun begin(scenario: ProbeScenario, countdown: Int) =
        _state.update { it.copy(running = scenario, countdown = countdown, phase = "倒计时中") }

    fun tick(countdown: Int, phase: String) =
        _state.update { it.copy(countdown = countdown, phase = phase) }

    /** 场景结束：写入 attempt（覆盖同场景旧结果，保证每场景始终是最近一次） */
    fun finish(attempt: ProbeAttempt) = _state.update {
        it.copy(
            running = null,
            countdown = 0,
            phase = "",
            attempts = it.attempts.filterNot { a -> a.scenario == attempt.scenario } + attempt
        )
    }

    fun putRecorders(rows: List<RecorderProbeRow>) = _state.update { it.copy(recorders = rows) }

    fun clear() {
        _state.value = ProbeUiState()
    }
}
