/*
 * Holds one phone line of a device, with its number in raw and masked form; every field may be
 * null.
 */
package com.jf.chaincall.data.net

data class DeviceLineItem(
    val id: Long? = null,
    val deviceCode: String? = null,
    val subscriptionId: Long? = null,
    val simSlot: Int? = null,
    val carrierName: String? = null,
    val lineMobile: String? = null,
    val lineMobileMasked: String? = null,
    val lineMobileSource: String? = null,
    val active: Boolean? = null
)
