/*
 * Looks up the outgoing call-log entry for the timeline's mobile and startedAt; the result is
 * nullable.
 */
package com.jf.chaincall.ui

import android.app.Application

import com.jf.chaincall.call.CallLogReader
import com.jf.chaincall.call.CallStateTracker

internal fun readOutgoingCallLog(appCtx: Application, timeline: CallStateTracker.SessionTimeline): CallLogReader.Result? =
    CallLogReader.findOutgoing(appCtx, timeline.mobile, timeline.startedAt)
