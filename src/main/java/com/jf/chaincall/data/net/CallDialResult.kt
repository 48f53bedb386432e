/*
 * Holds details of a dialed call for a task; every field may be null.
 */
package com.jf.chaincall.data.net

data class CallDialResult(
    val taskId: Long? = null,
    val recordId: Long? = null,
    val provider: String? = null,
    val providerCallId: String? = null,
    val mobileMasked: String? = null,
    val mobile: String? = null
)
