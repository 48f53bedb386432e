package com.jf.chaincall.ui

import com.jf.chaincall.call.CallRecordingController

/**
 * A null controller yields null; otherwise the result of stop() is returned.
 */
internal fun stopRecording(rec: CallRecordingController?): java.io.File? = rec?.stop()
