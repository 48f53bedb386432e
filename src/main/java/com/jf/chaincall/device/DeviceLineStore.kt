/*
 * Persists one ActiveDeviceLine in a private preferences file, one key per field. save writes
 * every field or, given null, wipes the file; get rebuilds a line only when a non-negative
 * subscription id and a non-blank mobile are stored, otherwise it reports no active line.
 */
package com.jf.chaincall.device

import android.content.Context

/** 本地持久化当前激活线路。 */
class DeviceLineStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "cc_device_line", Context.MODE_PRIVATE
    )

    fun save(active: ActiveDeviceLine?) {
        if (active == null) {
            // Saving null removes every key, the same effect as clear.
            prefs.edit().clear().apply()
            return
        }
        prefs.edit()
            .putLong(KEY_SUB, active.subscriptionId)
            .putInt(KEY_SLOT, active.simSlot ?: -1)
            .putString(KEY_CARRIER, active.carrierName)
            .putString(KEY_MOBILE, active.lineMobile)
            .putString(KEY_MASKED, active.lineMobileMasked)
            .putString(KEY_SOURCE, active.lineMobileSource)
            .putString(KEY_DEVICE, active.deviceCode)
            .apply()
    }

    fun get(): ActiveDeviceLine? {
        // A missing id, a blank or missing mobile, or a negative id each make get return null.
        if (!prefs.contains(KEY_SUB)) return null
        val mobile = prefs.getString(KEY_MOBILE, null)?.takeIf { it.isNotBlank() } ?: return null
        val sub = prefs.getLong(KEY_SUB, -1L).takeIf { it >= 0 } ?: return null
        return ActiveDeviceLine(
            subscriptionId = sub,
            simSlot = prefs.getInt(KEY_SLOT, -1).takeIf { it >= 0 },
            carrierName = prefs.getString(KEY_CARRIER, null),
            lineMobile = mobile,
            lineMobileMasked = prefs.getString(KEY_MASKED, null),
            lineMobileSource = prefs.getString(KEY_SOURCE, null),
            deviceCode = prefs.getString(KEY_DEVICE, null).orEmpty(),
        )
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val KEY_SUB = "subscription_id"
        private const val KEY_SLOT = "sim_slot"
        private const val KEY_CARRIER = "carrier"
        private const val KEY_MOBILE = "line_mobile"
        private const val KEY_MASKED = "line_masked"
        private const val KEY_SOURCE = "source"
        private const val KEY_DEVICE = "device_code"
    }
}
