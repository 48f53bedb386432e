package com.jf.chaincall.ui

import com.jf.chaincall.call.CallRecordingController

// Пауза перед записью только при выданном разрешении на телефон.
internal suspend fun delayThenStartRecording(
    phoneGranted: Boolean,
    rec: CallRecordingController,
    taskId: Long
) {
    // Without phone permission recording starts at once; with it, after 3000 ms.
    if (phoneGranted) kotlinx.coroutines.delay(3000)
    rec.start(taskId)
}
