/*
 * Stops the recorder and returns its file; a null recorder gives null.
 */
package com.jf.chaincall.ui

import com.jf.chaincall.call.CallRecordingController
import java.io.File

internal fun stopRecording(rec: CallRecordingController?): File? = rec?.stop()
