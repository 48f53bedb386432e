/*
 * Device code and subscription id are required, while lineMobile is optional and stays null unless
 * given.
 */
package com.jf.chaincall.data.net

data class DeviceLineActivateReq(
    val deviceCode: String,
    val subscriptionId: Long,
    val lineMobile: String? = null
)
