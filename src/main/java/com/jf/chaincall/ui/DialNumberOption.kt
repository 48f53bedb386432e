package com.jf.chaincall.ui

import com.jf.chaincall.data.net.DeviceLineItem

/** 拨号时可选的号码 */
data class DialNumberOption(
    val lineNumberId: Long,
    val mobile: String,
    val masked: String,
    val active: Boolean,
    val deviceLine: DeviceLineItem?
)
