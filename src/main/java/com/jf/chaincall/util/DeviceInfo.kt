/*
 * Exposes the device's brand, model and Android release, read from Build on each access, plus a
 * fixed app version string.
 */
package com.jf.chaincall.util

import android.os.Build

/**
 * 设备与应用版本信息（上报通话与设备信息时带上）。
 */
object DeviceInfo {
    val brand: String get() = Build.BRAND
    val model: String get() = Build.MODEL
    val osVersion: String get() = "Android ${Build.VERSION.RELEASE}"

    /** 应用版本，与清单的 versionName / versionCode 一致。 */
    const val appVersion = "1.0.12 (13)"
}
