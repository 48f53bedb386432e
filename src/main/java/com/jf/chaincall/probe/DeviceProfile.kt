/*
 * Holds a device's brand, model, Android release and SDK level, plus two optional flags that stay
 * null unless given, and builds a display title.
 */
package com.jf.chaincall.probe

data class DeviceProfile(
    val brand: String,
    val model: String,
    val androidRelease: String,
    val sdkInt: Int,
    val canUseFullScreenIntent: Boolean? = null,
    val ignoringBatteryOptimizations: Boolean? = null,
) {
    /**
     * Uses full-width parentheses, e.g. brand A, model B, release 14 and SDK 34 give A B（Android
     * 14 / SDK 34）.
     */
    fun title(): String {
        return "$brand $model（Android $androidRelease / SDK $sdkInt）"
    }
}
