package com.jf.chaincall.ui

import com.jf.chaincall.call.CallRecordingController
import kotlinx.coroutines.delay

// Recording starts only after the pause, in the same coroutine.
internal suspend fun startRecordingAfterDelay(rec: CallRecordingController, taskId: Long) {
    // If the coroutine is cancelled during the 3000 ms delay, start is never reached.
    delay(3000)
    rec.start(taskId)
}
