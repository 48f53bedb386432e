/*
 * Reads ANDROID_ID as the device code; a thrown error, null or blank value yields a fixed
 * fallback.
 */
package com.jf.chaincall.device

import android.content.Context
import android.provider.Settings

object DeviceIds {
    fun deviceCode(context: Context): String = runCatching {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: "android-unknown"
}
