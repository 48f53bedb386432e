package com.jf.chaincall.util

import android.os.Build

/**
 * 设备与应用版本信息；应用版本只在这里写一次（与清单的 versionName / versionCode 一致）。
 */
object DeviceInfo {
    const val VERSION_NAME = "1.0.12"
    const val VERSION_CODE = 13

    val brand: String get() = Build.BRAND
    val model: String get() = Build.MODEL
    val osVersion: String get() = "Android ${Build.VERSION.RELEASE}"

    /** 例如 "1.0.12 (13)"。 */
    const val appVersion = "$VERSION_NAME ($VERSION_CODE)"
}
