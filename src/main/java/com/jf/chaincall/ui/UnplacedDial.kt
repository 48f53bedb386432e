package com.jf.chaincall.ui

/**
 * A dial that has not been placed yet: its task, optional record, mobile number and optional
 * subscription.
 */
internal data class UnplacedDial(
    val taskId: Long,
    val recordId: Long?,
    val mobile: String,
    val subscriptionId: Long?,
)
