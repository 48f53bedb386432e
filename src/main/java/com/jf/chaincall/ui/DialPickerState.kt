package com.jf.chaincall.ui

/** 拨号前选择号码的状态 */
data class DialPickerState(
    val options: List<DialNumberOption>,
    val selectedId: Long
)
