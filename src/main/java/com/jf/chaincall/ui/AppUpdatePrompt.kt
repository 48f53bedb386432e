package com.jf.chaincall.ui

/** 升级提示状态 */
data class AppUpdatePrompt(
    val version: String,
    val force: Boolean,
    val desc: String,
    val url: String,
    val fileMd5: String? = null,
    val downloading: Boolean = false,
    val progress: Int = 0,
    val ready: Boolean = false,
    val apkPath: String? = null,
)
