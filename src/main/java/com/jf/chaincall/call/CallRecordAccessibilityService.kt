package com.jf.chaincall.call

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent

/**
 * 「链呼通话录音」无障碍服务：开启后系统把本应用当作特权录音方，通话中麦克风录音不被静音。
 * 不处理任何事件。
 */
class CallRecordAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    companion object {
        fun isEnabled(context: Context): Boolean {
            val flat = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return false
            val mine = ComponentName(context, CallRecordAccessibilityService::class.java)
            // The setting stores flattened component names joined by ':'.
            return flat.split(':').any { ComponentName.unflattenFromString(it) == mine }
        }
    }
}
