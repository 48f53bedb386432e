/*
 * Hands a finished call's session timeline to the ViewModel's call-ended handling.
 */
package com.jf.chaincall.ui

import com.jf.chaincall.call.CallStateTracker

internal suspend fun endCallSession(model: AppViewModel, timeline: CallStateTracker.SessionTimeline) {
    model.handleCallEnded(timeline)
}
