package com.jf.chaincall.probe

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * 全局探测状态（进程内单例）。
 */
object ProbeStore {

    /**
     * update retries on concurrent writes, so overlapping calls never drop each other's fields.
     */
    private val _state = MutableStateFlow(ProbeUiState())
    val state: StateFlow<ProbeUiState> = _state

    fun begin(scenario: ProbeScenario, countdown: Int) =
        _state.update { it.copy(running = scenario, countdown = countdown, phase = "倒计时中") }

    fun tick(countdown: Int, phase: String) =
        _state.update { it.copy(countdown = countdown, phase = phase) }

    /** 场景结束：写入 attempt（覆盖同场景旧结果，保证每场景始终是最近一次） */
    fun finish(attempt: ProbeAttempt) = _state.update {
        // The old attempt is removed before appending, so each scenario keeps one entry, listed
        // last.
        it.copy(
            running = null,
            countdown = 0,
            phase = "",
            attempts = it.attempts.filterNot { a -> a.scenario == attempt.scenario } + attempt
        )
    }

    /** 启动一个场景的拨测（见 [DialProbeService]）。 */
    fun start(context: Context, scenario: ProbeScenario, number: String, delaySec: Int) =
        DialProbeService.start(context, scenario, number, delaySec)

    /** 当前结果的 Markdown 报告。 */
    fun report(profile: DeviceProfile): String =
        _state.value.let { ProbeReport.markdown(profile, it.attempts, it.recorders) }

    fun putRecorders(rows: List<RecorderProbeRow>) = _state.update { it.copy(recorders = rows) }

    fun clear() {
        _state.value = ProbeUiState()
    }
}
