/*
 * Carries the line-number fields to save; each field is nullable and defaults to null.
 */
package com.jf.chaincall.data.net

data class LineNumberSaveReq(
    val id: Long? = null,
    val mobile: String? = null,
    val status: Int? = null,
    val isDefault: Int? = null,
    val remark: String? = null,
    val setActive: Boolean? = null,
)
