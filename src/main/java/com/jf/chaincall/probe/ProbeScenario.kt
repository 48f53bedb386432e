/*
 * Defines the four dial probe scenarios. Each has a report code, a title, the step the tester must
 * take during the countdown, and flags for whether the dial starts in the background, on the lock
 * screen, or through a full-screen notification.
 */
package com.jf.chaincall.probe

/**
 * 拨号探测场景；每个场景的结果记为一个 [ProbeAttempt]。
 */
enum class ProbeScenario(
    val code: String,
    val title: String,
    val action: String,
    /** 是否在后台发起拨号。 */
    val background: Boolean,
    /** 是否在锁屏状态下发起拨号。 */
    val locked: Boolean,
    /** 是否走全屏通知。 */
    val fullScreen: Boolean,
) {
    FOREGROUND_DIRECT(
        code = "FG-DIRECT",
        title = "前台直起",
        action = "保持 App 在前台别动",
        background = false, locked = false, fullScreen = false,
    ),
    BACKGROUND_DIRECT(
        code = "BG-DIRECT",
        title = "后台直起",
        action = "倒计时内按 Home 回桌面，屏幕保持点亮",
        background = true, locked = false, fullScreen = false,
    ),
    BACKGROUND_FULLSCREEN(
        code = "BG-FULL",
        title = "后台全屏通知",
        action = "倒计时内按 Home 回桌面，屏幕保持点亮",
        background = true, locked = false, fullScreen = true,
    ),
    /**
     * This is the only locked entry, so ProbeReport.verdict uses it alone for the lock-screen
     * case. The unlocked background entries decide the screen-on case.
     */
    LOCKED_FULLSCREEN(
        code = "LOCK-FULL",
        title = "锁屏全屏通知",
        action = "倒计时内按电源键锁屏",
        background = true, locked = true, fullScreen = true,
    ),
}
