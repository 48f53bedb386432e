/*
 * Immutable holder for one workbench task; every property is nullable and defaults to null, so
 * readers must handle absent values, including the nested script preview.
 */
package com.jf.chaincall.data.net

data class WorkbenchTask(
    val taskId: Long? = null,
    val leadId: Long? = null,
    val bizTypeId: Long? = null,
    val bizTypeName: String? = null,
    val customerName: String? = null,
    val mobileMasked: String? = null,
    val mobile: String? = null,
    val region: String? = null,
    val companyId: Long? = null,
    val companyName: String? = null,
    val taskStatus: String? = null,
    val script: ScriptPreview? = null
)
