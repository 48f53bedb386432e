package com.jf.chaincall.ui.mine

import android.content.Context
import com.jf.chaincall.call.SystemCallRecordingFinder

/** 检查是否存在最近的系统通话录音。 */
suspend fun checkRecentRecording(context: Context): Boolean =
    SystemCallRecordingFinder.hasRecentRecording(context)
