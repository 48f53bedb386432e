package com.jf.chaincall.device

/** 从系统 SubscriptionManager 扫描到的一行 SIM 线路。 */
data class ScannedDeviceLine(
    val subscriptionId: Long,
    val simSlot: Int?,
    val carrierName: String?,
    val lineMobile: String?,
    val lineMobileSource: String = "SYSTEM",
)
