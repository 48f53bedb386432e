/*
 * Holds a task's call outcome with the same fields as CallAutoResultReq, plus four device and app
 * strings; only taskId is required.
 */
package com.jf.chaincall.data.net

data class CallCdrSyncReq(
    val taskId: Long,
    val recordId: Long? = null,
    val answered: Boolean? = null,
    val ringSeconds: Int? = null,
    val talkSeconds: Int? = null,
    val source: String? = null,
    val rawJson: String? = null,
    val deviceBrand: String? = null,
    val deviceModel: String? = null,
    val osVersion: String? = null,
    val appVersion: String? = null
)
