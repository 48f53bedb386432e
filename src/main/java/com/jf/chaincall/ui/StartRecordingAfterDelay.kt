package com.jf.chaincall.ui

import com.jf.chaincall.call.CallRecordingController

// Запись стартует только после паузы в той же корутине.
internal suspend fun startRecordingAfterDelay(rec: CallRecordingController, taskId: Long) {
    // If the coroutine is cancelled during the 3000 ms delay, start is never reached.
    kotlinx.coroutines.delay(3000)
    rec.start(taskId)
}
