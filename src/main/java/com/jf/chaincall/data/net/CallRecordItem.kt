/*
 * Describes one call attempt: masked number, calling line and SIM slot, numeric outcome, talk
 * seconds, and quality-check, settlement and SMS statuses.
 */
package com.jf.chaincall.data.net

/**
 * Every field defaults to null, so a record with missing values still builds.
 */
data class CallRecordItem(
    val id: Long? = null,
    val taskId: Long? = null,
    val mobileMasked: String? = null,
    val bizTypeName: String? = null,
    val fromMobile: String? = null,
    val fromSimSlot: Int? = null,
    val result: Int? = null,
    val talkSeconds: Int? = null,
    val companyConfirm: Int? = null,
    val createdTime: String? = null,
    val qcStatus: String? = null,
    val platformQcRemark: String? = null,
    val platformQcAuto: Int? = null,
    val settleStatus: String? = null,
    val smsStatus: String? = null
)
