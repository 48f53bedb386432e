/*
 * Pairs each possible probe outcome with a short label and the advice shown with it.
 */
package com.jf.chaincall.probe

/**
 * 一行可执行结论。
 */
enum class ProbeVerdict(val label: String, val advice: String) {
    UNKNOWN("未测", "四个场景至少各跑一次再看结论"),
    FULL_AUTO("可全自动", "后台与锁屏均能起呼：AUTO 可做「派单即拨」"),
    AUTO_SCREEN_ON("亮屏可自动", "后台能起呼但锁屏不行：AUTO 需保持亮屏，锁屏时降级为通知唤起"),
    SEMI_AUTO("只能半自动", "后台起呼被拦：AUTO 改为「全屏通知 + 话务点一下确认」")
}
