/*
 * Tries each candidate audio source in turn, records a short clip of each to its own cache file,
 * and returns one RecorderProbeRow per source. startRecorder and stopQuietly handle the
 * MediaRecorder setup and teardown for every attempt. A row is ok only when its file has bytes,
 * and nothing inspects what was recorded.
 */
package com.jf.chaincall.probe

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.File

/**
 * 电话录音源可行性探测（诊断性质，不是功能代码）。
 *
 * 逐个枚举系统候选音频源，各录一段（默认 1.5s）。
 * 录完只报告「是否能起/有无码流」——**不判定字节有没有内容**，
 * 是否含对方声音只能靠人工回放试听。
 */
object RecorderProbe {

    /** 候选源（MediaRecorder.AudioSource 常量值） */
    internal val SOURCES = listOf(
        "VOICE_CALL" to MediaRecorder.AudioSource.VOICE_CALL,                    // 双向通话
        "VOICE_UPLINK" to MediaRecorder.AudioSource.VOICE_UPLINK,                // 上行
        "VOICE_DOWNLINK" to MediaRecorder.AudioSource.VOICE_DOWNLINK,            // 下行
        "VOICE_COMMUNICATION" to MediaRecorder.AudioSource.VOICE_COMMUNICATION,  // 通信
        "VOICE_RECOGNITION" to MediaRecorder.AudioSource.VOICE_RECOGNITION,      // 语音识别
        "MIC" to MediaRecorder.AudioSource.MIC                                   // 麦克风
    )

    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /** 在 IO 线程调用。每个源写一个独立临时文件，用户回放试听听谁有对方声音 */
    fun run(context: Context, sampleMillis: Long = 1500L): List<RecorderProbeRow> {
        if (!hasPermission(context)) {
            // Without the permission no source is tried, and this single row with source "-" is
            // returned instead of one row per source.
            return listOf(RecorderProbeRow("-", false, 0L, "未授予 RECORD_AUDIO"))
        }
        val dir = File(context.cacheDir, "probe_recordings").apply { mkdirs() }
        // One timestamp is shared by all files in a run, so names within a run differ only by
        // source, and each new run adds files beside older ones.
        val stamp = System.currentTimeMillis()
        return SOURCES.map { (name, source) ->
            val out = File(dir, "${name}_$stamp.m4a")
            var recorder: MediaRecorder? = null
            try {
                recorder = startRecorder(context, source, out)
                // Blocks the calling thread for the sample length, so six sources take at least
                // six times sampleMillis, about 9 s with the default.
                Thread.sleep(sampleMillis)
                stopQuietly(recorder)

                // A missing or empty file gives 0 bytes, and that marks the row as not ok.
                val bytes = if (out.exists()) out.length() else 0L
                RecorderProbeRow(
                    source = name,
                    ok = bytes > 0L,
                    bytes = bytes,
                    detail = if (bytes > 0L) "文件 ${out.name}，需人工回放确认是否含对方声音" else "无码流"
                )
            } catch (e: Exception) {
                // 源不可用：释放录音器、删掉残留文件并报告异常
                recorder?.let { stopQuietly(it) }
                out.delete()
                RecorderProbeRow(name, false, 0L, "${e.javaClass.simpleName}: ${e.message ?: "拒绝"}")
            }
        }
    }

    /**
     * Starts an MPEG_4/AAC 16 kHz 64 kbps capture of [source] into [out]; shared with
     * CallRecordingController. A recorder that fails to start is released before the exception
     * is rethrown.
     */
    internal fun startRecorder(context: Context, source: Int, out: File): MediaRecorder {
        val recorder = createRecorder(context)
        try {
            recorder.setAudioSource(source)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioEncodingBitRate(64_000)
            recorder.setAudioSamplingRate(16_000)
            recorder.setOutputFile(out.absolutePath)
            recorder.prepare()
            recorder.start()
        } catch (e: Exception) {
            stopQuietly(recorder)
            throw e
        }
        return recorder
    }

    internal fun stopQuietly(recorder: MediaRecorder) {
        // Each step is wrapped on its own, so a stop that throws, for example on a recorder that
        // never started, still lets reset and release run.
        runCatching { recorder.stop() }
        runCatching { recorder.reset() }
        runCatching { recorder.release() }
    }

    /**
     * MediaRecorder(context) is used from API 31 (S) on, and older versions fall back to the
     * deprecated no-argument constructor.
     */
    @Suppress("DEPRECATION")
    private fun createRecorder(context: Context): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
}
