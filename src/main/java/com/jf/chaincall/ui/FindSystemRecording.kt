/*
 * Asks the system recording finder for a call's file by the timeline's mobile and startedAt,
 * passing waitMs through; the result may be null.
 */
package com.jf.chaincall.ui

import android.app.Application

import com.jf.chaincall.call.CallStateTracker
import com.jf.chaincall.call.SystemCallRecordingFinder
import java.io.File

internal suspend fun findSystemRecording(appCtx: Application, timeline: CallStateTracker.SessionTimeline, waitMs: Long): File? =
    SystemCallRecordingFinder.await(appCtx, timeline.mobile, timeline.startedAt, waitMs)
