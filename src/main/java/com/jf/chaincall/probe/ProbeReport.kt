/*
 * Turns one device's probe attempts and recorder checks into a verdict, a single Markdown matrix
 * row, or a fuller Markdown section with per-scenario and per-recorder tables. Both renderers call
 * verdict and show only the latest attempt for each scenario. verdict, by contrast, looks at every
 * finished attempt.
 */
package com.jf.chaincall.probe

/**
 * 纯逻辑：把一次设备的探测结果折叠成"矩阵行 / 判定 / 明细表"。
 */
object ProbeReport {

    /** 该设备属于哪一档。按后台场景里"已落地拨出"情形定档；没有已完成的后台场景时为 UNKNOWN。 */
    fun verdict(attempts: List<ProbeAttempt>): ProbeVerdict {
        // RUNNING attempts are dropped, so an in-progress probe never affects the verdict.
        val finished = attempts.filter { it.outcome != ProbeOutcome.RUNNING }
        val firstBackground = finished.firstOrNull { it.scenario.background }
        // Having only foreground results, or none at all, gives UNKNOWN.
        if (firstBackground == null) return ProbeVerdict.UNKNOWN
        // An earlier DIALED attempt counts even if a later attempt for the same scenario was
        // blocked. Example: BG-DIRECT dialed and LOCK-FULL blocked gives AUTO_SCREEN_ON, both
        // dialed gives FULL_AUTO, and neither gives SEMI_AUTO.
        val bgDialed = finished.any { it.scenario.background && !it.scenario.locked && it.outcome == ProbeOutcome.DIALED }
        val lockDialed = finished.any { it.scenario.locked && it.outcome == ProbeOutcome.DIALED }
        return when {
            bgDialed && lockDialed -> ProbeVerdict.FULL_AUTO
            bgDialed -> ProbeVerdict.AUTO_SCREEN_ON
            else -> ProbeVerdict.SEMI_AUTO
        }
    }

    /** 压成一行 Markdown 表格行。 */
    fun matrixRow(
        profile: DeviceProfile,
        attempts: List<ProbeAttempt>,
        recorders: List<RecorderProbeRow>,
        note: String = "",
    ): String {
        // There is one column per scenario, in ProbeScenario declaration order, filled from the
        // last attempt for that scenario.
        val marks = ProbeScenario.entries.map { s -> mark(attempts.lastOrNull { it.scenario == s }) }
        // Only usable recorder sources are listed, joined by " / ". When none is usable, the
        // placeholder is shown.
        val rec = recorders.filter { it.ok }.joinToString(" / ") { it.source }.ifBlank { "无可用源" }
        return "| ${profile.brand} ${profile.model} | ${profile.androidRelease} | ${marks.joinToString(" | ")} | $rec | ${verdict(attempts).label} | ${note.ifBlank { "-" }} |"
    }

    /** 可读的 Markdown 明细。 */
    fun markdown(
        profile: DeviceProfile,
        attempts: List<ProbeAttempt>,
        recorders: List<RecorderProbeRow>,
        note: String = "",
    ): String {
        val sb = StringBuilder()
        sb.appendLine("### ${profile.title()}")
        sb.appendLine()
        sb.appendLine("- 全屏通知权限：${tri(profile.canUseFullScreenIntent)}")
        sb.appendLine("- 已加电池优化白名单：${tri(profile.ignoringBatteryOptimizations)}")
        sb.appendLine("- 结论：**${verdict(attempts).label}** —— ${verdict(attempts).advice}")
        if (note.isNotBlank()) sb.appendLine("- 备注：$note")
        sb.appendLine()
        sb.appendLine("| 场景 | 结果 | 检出耗时 | 自动挂断 | 明细 |")
        sb.appendLine("|------|------|----------|----------|------|")
        for (s in ProbeScenario.entries) {
            val a = attempts.lastOrNull { it.scenario == s }
            // An untested scenario shows placeholders in every column. A tested one always shows
            // its seconds, so zero appears as "0s".
            sb.appendLine("| ${s.code} ${s.title} | ${a?.outcome?.label ?: "未测"} | ${a?.let { "${it.detectSeconds}s" } ?: "-"} | ${tri(a?.autoHangupOk)} | ${a?.detail?.ifBlank { "-" } ?: "-"} |")
        }
        // The recorder table is left out entirely when no recorder rows are given.
        if (recorders.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("| 录音源 | 可用 | 字节 | 明细 |")
            sb.appendLine("|--------|------|------|------|")
            for (r in recorders) sb.appendLine("| ${r.source} | ${if (r.ok) "是" else "否"} | ${r.bytes} | ${r.detail.ifBlank { "-" }} |")
        }
        return sb.toString()
    }

    /**
     * RUNNING and untested both render as "-", so the matrix row cannot tell them apart.
     */
    private fun mark(a: ProbeAttempt?): String = when (a?.outcome) {
        null, ProbeOutcome.RUNNING -> "-"
        ProbeOutcome.DIALED -> "可"
        ProbeOutcome.BLOCKED -> "拦"
        ProbeOutcome.NO_PERMISSION -> "权限"
        ProbeOutcome.ERROR -> "错"
    }

    private fun tri(v: Boolean?): String = when (v) { true -> "是"; false -> "否"; null -> "未知" }
}
