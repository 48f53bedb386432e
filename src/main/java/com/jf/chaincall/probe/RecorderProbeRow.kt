/*
 * Holds the result for one audio source: whether bytes were written, plus a note.
 */
package com.jf.chaincall.probe

data class RecorderProbeRow(
    val source: String,
    val ok: Boolean,
    val bytes: Long = 0L,
    val detail: String = ""
)
