/*
 * Probe result states, each carrying a display label for reports.
 */
package com.jf.chaincall.probe

enum class ProbeOutcome(val label: String) {
    RUNNING("进行中"),
    DIALED("拨出成功"),
    BLOCKED("被系统拦截"),
    NO_PERMISSION("缺权限"),
    ERROR("异常"),
}
