/*
 * Detected encodings, each flagged as directly playable or needing transcoding, with an extension.
 * UNKNOWN has neither flag and an empty extension.
 */
package com.jf.chaincall.call

/** 录音文件的实际编码。 */
enum class AudioKind(val playable: Boolean, val needsTranscode: Boolean, val ext: String) {
    AAC_MP4(true, false, "m4a"),   // M4A/AAC，直接可播
    MP3(true, false, "mp3"),
    WAV(true, false, "wav"),
    OGG(true, false, "ogg"),
    AMR_NB(false, true, "amr"),    // 不可直接播放，需转码
    AMR_WB(false, true, "awb"),
    THREE_GP(false, true, "3gp"),
    UNKNOWN(false, false, ""),
}
