/*
 * Gives a stored recording's URL and hash with its task and record ids, all nullable.
 */
package com.jf.chaincall.data.net

data class CallRecordingUploadResult(
    val taskId: Long? = null,
    val recordId: Long? = null,
    val recordingUrl: String? = null,
    val recordingHash: String? = null
)
