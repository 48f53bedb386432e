package com.jf.chaincall.data.net

/** 接力偏好更新请求：接力模式和当前线路号。 */
data class AcceptPrefUpdateReq(
    val acceptMode: String? = null,
    val activeLineNumberId: Long? = null,
)
