/*
 * Immutable UI state tied to one call record, covering a follow-up SMS, its send outcome and
 * feedback items.
 */
package com.jf.chaincall.ui

import com.jf.chaincall.data.net.CallFeedbackItem
import com.jf.chaincall.data.net.FollowUpSmsView
import com.jf.chaincall.sms.SmsAutoSender

/**
 * Every field is val, so changes come through copy(); smsLoading defaults to true, so a fresh
 * state reads as loading until updated.
 */
data class PostCallState(
    val recordId: Long,
    val subscriptionId: Long?,
    val sms: FollowUpSmsView? = null,
    val smsLoading: Boolean = true,
    val smsSending: Boolean = false,
    val unreported: SmsAutoSender.SendOutcome? = null,
    val resultUnknown: Boolean = false,
    val viaComposer: Boolean = false,
    val feedbacks: List<CallFeedbackItem> = emptyList(),
    val feedbackSubmitting: Boolean = false,
)
