/*
 * Answers whether a headset-type output is attached by asking AudioManager for its output devices
 * and matching their types against a fixed set.
 */
package com.jf.chaincall.call

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/** 可查询的音频接入设备。 */
object AudioRoutes {

    /** 是否有耳机/耳麦接着（有线、USB 或蓝牙）。 */
    fun headsetConnected(context: Context): Boolean {
        // A missing audio service yields false rather than an exception.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
        return try {
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in HEADSET_TYPES }
        } catch (e: Exception) {
            // 查询失败视为没有耳机。
            false
        }
    }

    private val HEADSET_TYPES: Set<Int> = buildSet {
        add(AudioDeviceInfo.TYPE_WIRED_HEADSET)
        add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
        add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        add(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
        add(AudioDeviceInfo.TYPE_USB_HEADSET)
        // BLE headsets are added only on API 31 and above, where that type constant exists; all
        // other types are checked on every version.
        if (Build.VERSION.SDK_INT >= 31) {
            add(AudioDeviceInfo.TYPE_BLE_HEADSET)
        }
    }
}
