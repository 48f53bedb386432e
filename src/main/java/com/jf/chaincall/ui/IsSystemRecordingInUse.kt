/*
 * Answers by asking the system recording finder whether it has a recent recording.
 */
package com.jf.chaincall.ui

import android.app.Application

import com.jf.chaincall.call.SystemCallRecordingFinder

internal fun isSystemRecordingInUse(appCtx: Application): Boolean =
    SystemCallRecordingFinder.hasRecentRecording(appCtx)
