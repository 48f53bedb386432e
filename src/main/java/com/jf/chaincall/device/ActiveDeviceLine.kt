/*
 * Holds the active SIM line that DeviceLineStore saves and restores from preferences.
 */
package com.jf.chaincall.device

data class ActiveDeviceLine(
    val subscriptionId: Long,
    val simSlot: Int?,
    val carrierName: String?,
    val lineMobile: String,
    val lineMobileMasked: String?,
    val lineMobileSource: String?,
    val deviceCode: String,
)
