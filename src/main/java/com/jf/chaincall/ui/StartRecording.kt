/*
 * Starts recording for the given task at once, with no pause first.
 */
package com.jf.chaincall.ui

import com.jf.chaincall.call.CallRecordingController

internal fun startRecording(rec: CallRecordingController, taskId: Long) {
    rec.start(taskId)
}
