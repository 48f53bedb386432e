/*
 * Immutable data holder for an SMS compose request; subscriptionId may be null.
 */
package com.jf.chaincall.ui

data class SmsComposeRequest(
    val followUp: Boolean,
    val id: Long,
    val mobile: String,
    val content: String,
    val subscriptionId: Long?,
)
