/*
 * Pairs a device code with its lines; lines defaults to empty.
 */
package com.jf.chaincall.data.net

data class DeviceLineSyncReq(
    val deviceCode: String,
    val lines: List<DeviceLineSyncLine> = emptyList()
)
