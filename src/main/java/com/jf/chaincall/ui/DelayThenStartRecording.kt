package com.jf.chaincall.ui

import com.jf.chaincall.call.CallRecordingController
import kotlinx.coroutines.delay

// The pause before recording is made only when the phone permission is granted.
internal suspend fun delayThenStartRecording(
    phoneGranted: Boolean,
    rec: CallRecordingController,
    taskId: Long
) {
    // Without phone permission recording starts at once; with it, after 3000 ms.
    if (phoneGranted) delay(3000)
    rec.start(taskId)
}
