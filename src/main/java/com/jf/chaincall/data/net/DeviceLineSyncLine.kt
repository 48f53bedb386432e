/*
 * Describes one line in a sync request; only subscriptionId must be given.
 */
package com.jf.chaincall.data.net

data class DeviceLineSyncLine(
    val subscriptionId: Long,
    val simSlot: Int? = null,
    val carrierName: String? = null,
    val lineMobile: String? = null,
    val lineMobileSource: String? = null
)
