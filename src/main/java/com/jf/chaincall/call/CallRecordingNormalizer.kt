package com.jf.chaincall.call

import android.util.Log
import java.io.File

/**
 * Post-processes a captured call recording before it is stored / played.
 *
 * This object probes the bytes, transcodes or remixes through [CallRecordingTranscoder] when needed, and otherwise
 * gives a playable file the extension matching its detected format.
 */
object CallRecordingNormalizer {

    private const val TAG = "CallRecording"

    /**
     * Inspect [source] and return a playable file (possibly the original when no transcode was needed).
     * On failure it logs and returns [source] unchanged.
     */
    fun prepare(source: File): File {
        if (!source.isFile || source.length() <= 0L) return source
        return try {
            prepareChecked(source)
        } catch (e: Exception) {
            // Any exception falls back to the original file. Only the exception class name is
            // logged.
            Log.w(TAG, "prepare recording failed: ${e.javaClass.simpleName}")
            source
        }
    }

    private fun prepareChecked(source: File): File {
        val kind = AudioFormats.sniff(source)
        // An MP4 whose audio MIME type is AMR is transcoded even though the container is playable.
        val declaredAmr = kind == AudioKind.AAC_MP4 && AudioFormats.isAmrCodec(CallRecordingTranscoder.audioMime(source))
        val remix = CallRecordingTranscoder.shouldRemix(source)
        val needsTranscode = !kind.playable || declaredAmr || remix
        if (!needsTranscode) {
            return withExtension(source, kind.ext)
        }
        // With neither AMR audio nor a remix, only an unplayable kind gets here. If shouldTranscode
        // rejects it, the file is kept unconverted.
        if (!declaredAmr && !AudioFormats.shouldTranscode(source, kind) && !remix) {
            // Nothing to convert: keep the original file.
            return source
        }
        val normalized = CallRecordingTranscoder.transcode(source)
        return if (normalized != null) {
            Log.i(TAG, "recording normalized to ${normalized.extension} from ${kind.name} remix=$remix")
            normalized
        } else {
            Log.w(TAG, "recording kept as ${source.name}, transcode failed kind=${kind.name}")
            source
        }
    }

    private fun withExtension(source: File, ext: String): File {
        if (source.extension.equals(ext, ignoreCase = true)) return source
        val dest = File(source.parentFile, "${source.nameWithoutExtension}.$ext")
        // This copies rather than renames, overwriting any existing file. If the copy is empty,
        // the source is returned instead.
        return source.copyTo(dest, overwrite = true).let { if (it.length() > 0L) dest else source }
    }
}
