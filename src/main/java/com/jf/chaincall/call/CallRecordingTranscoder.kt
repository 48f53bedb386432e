package com.jf.chaincall.call

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import com.jf.chaincall.log.AppLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Decodes a call recording with MediaExtractor/MediaCodec, mixes every track and channel to mono through
 * [CallRecordingMix], and writes a 16-bit PCM WAV file beside the source.
 */
object CallRecordingTranscoder {

    private const val TAG = "CallRecording"
    private const val TIMEOUT_US = 10_000L

    /** MIME type of the first audio track, or null when the file cannot be read. */
    fun audioMime(file: File): String? = runCatching {
        withExtractor(file) { ex -> audioTracks(ex).firstOrNull()?.second?.getString(MediaFormat.KEY_MIME) }
    }.getOrNull()

    /** True for recordings with several audio tracks or a stereo track, whose sides are mixed to mono. */
    fun shouldRemix(file: File): Boolean = runCatching {
        withExtractor(file) { ex ->
            val tracks = audioTracks(ex)
            tracks.size > 1 || tracks.any { (_, f) -> f.getInteger(MediaFormat.KEY_CHANNEL_COUNT) > 1 }
        }
    }.getOrDefault(false)

    /** The mixed-down WAV file, or null on any failure so the caller keeps the original. */
    fun transcode(file: File): File? {
        val out = File(file.parentFile, "${file.nameWithoutExtension}_mono.wav")
        return try {
            val indices = withExtractor(file) { ex -> audioTracks(ex).map { it.first } }
            val tracks = indices.mapNotNull { decode(file, it) }
            val mono = CallRecordingMix.toMono(tracks)
            if (mono.samples.isEmpty()) return null
            writeWav(out, mono)
            AppLog.i(TAG, "转码完成 tracks=${tracks.size} rate=${mono.sampleRate} boosted=${mono.boosted}")
            out
        } catch (e: Exception) {
            AppLog.w(TAG, "转码失败 ${e.javaClass.simpleName}")
            out.delete()
            null
        }
    }

    private fun <T> withExtractor(file: File, block: (MediaExtractor) -> T): T {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(file.absolutePath)
            return block(ex)
        } finally {
            ex.release()
        }
    }

    private fun audioTracks(ex: MediaExtractor): List<Pair<Int, MediaFormat>> =
        (0 until ex.trackCount).map { it to ex.getTrackFormat(it) }
            .filter { (_, f) -> f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }

    /** Decodes one track to interleaved 16-bit PCM. */
    private fun decode(file: File, index: Int): CallRecordingMix.Track? = withExtractor(file) { ex ->
        ex.selectTrack(index)
        val format = ex.getTrackFormat(index)
        val mime = format.getString(MediaFormat.KEY_MIME) ?: return@withExtractor null
        var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val codec = MediaCodec.createDecoderByType(mime)
        val pcm = ByteArrayOutputStream()
        try {
            codec.configure(format, null, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (true) {
                if (!inputDone) {
                    val inIdx = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inIdx >= 0) {
                        val n = ex.readSampleData(codec.getInputBuffer(inIdx)!!, 0)
                        if (n < 0) {
                            codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inIdx, 0, n, ex.sampleTime, 0)
                            ex.advance()
                        }
                    }
                }
                val outIdx = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoder's output format is authoritative for rate and channel count.
                    sampleRate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (outIdx >= 0) {
                    val buf = codec.getOutputBuffer(outIdx)!!
                    val bytes = ByteArray(info.size)
                    buf.position(info.offset)
                    buf.get(bytes)
                    pcm.write(bytes)
                    codec.releaseOutputBuffer(outIdx, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
        } finally {
            runCatching { codec.stop() }
            codec.release()
        }
        val raw = pcm.toByteArray()
        val samples = ShortArray(raw.size / 2)
        ByteBuffer.wrap(raw).order(ByteOrder.nativeOrder()).asShortBuffer().get(samples)
        CallRecordingMix.Track(samples, sampleRate, channels)
    }

    private fun writeWav(out: File, mono: CallRecordingMix.Mono) {
        val dataSize = mono.samples.size * 2
        val buf = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt(36 + dataSize)
        buf.put("WAVE".toByteArray(Charsets.US_ASCII))
        buf.put("fmt ".toByteArray(Charsets.US_ASCII)).putInt(16)
            .putShort(1).putShort(1) // PCM, mono
            .putInt(mono.sampleRate).putInt(mono.sampleRate * 2) // byte rate
            .putShort(2).putShort(16) // block align, bits per sample
        buf.put("data".toByteArray(Charsets.US_ASCII)).putInt(dataSize)
        for (s in mono.samples) buf.putShort(s)
        out.writeBytes(buf.array())
    }
}
