package com.jf.chaincall.ui

import android.app.Application

import com.jf.chaincall.call.CallStateTracker
import com.jf.chaincall.call.SystemCallRecordingFinder

/**
 * Matches a recording by the session's number and start time; waitMs is passed through unchanged.
 */
internal suspend fun findSystemRecording(appCtx: Application, timeline: CallStateTracker.SessionTimeline, waitMs: Long): java.io.File? =
    SystemCallRecordingFinder.await(appCtx, timeline.mobile, timeline.startedAt, waitMs)
