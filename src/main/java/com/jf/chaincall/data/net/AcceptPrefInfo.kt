package com.jf.chaincall.data.net

/** 接力偏好信息。 */
data class AcceptPrefInfo(
    val acceptMode: String? = null,
    val activeLineNumberId: Long? = null,
    val activeMobile: String? = null,
    val activeMobileMasked: String? = null,
    val dialMobileMasked: String? = null,
    val dialLineReady: Boolean = false,
    val dialNumbersUsedToday: Int = 0,
    val maxDialNumbersPerDay: Int? = null,
    val dialNumberBlockReason: String? = null,
    val todayCallCount: Int = 0,
    val todayConnectedCount: Int = 0,
    val dailyConnectedLimit: Int? = null,
    val todaySmsCount: Int = 0,
    val dailySmsLimit: Int? = null,
    val callQuotaLeft: Boolean = false,
    val smsQuotaLeft: Boolean = false,
    val maxLineNumbers: Int? = null,
    val lineNumberCount: Int? = null,
)
