/*
 * Classifies a recording by its leading bytes rather than its extension: sniff(File) reads up to
 * 16 bytes and passes the trimmed header to sniff(ByteArray), which tests signatures in a fixed
 * order using the private byte helpers. shouldTranscode then combines the resulting AudioKind's
 * needsTranscode flag with an extension fallback that is used only for UNKNOWN.
 */
package com.jf.chaincall.call

import java.io.File
import java.io.FileInputStream

/**
 * 嗅测录音的实际编码。
 *
 * 分类按文件头（魔数）判断，不信扩展名。
 */
object AudioFormats {

    fun sniff(file: File): AudioKind {
        val header = ByteArray(16)
        // One read can return fewer than 16 bytes. An empty file gives -1 and falls to UNKNOWN.
        // Only the n bytes actually read are passed on, so the array's zero padding never takes
        // part in a match.
        val n = FileInputStream(file).use { it.read(header) }
        if (n <= 0) return AudioKind.UNKNOWN
        return sniff(header.copyOf(n))
    }

    /**
     * Order matters: "#!AMR-WB" is tested before "#!AMR" because every AMR-WB header also starts
     * with "#!AMR" and would otherwise be reported as AMR_NB. For ftyp files the brand decides:
     * "3gp4" gives THREE_GP, while "M4A " or "isom" gives AAC_MP4.
     */
    fun sniff(head: ByteArray): AudioKind = when {
        head.size < 3 -> AudioKind.UNKNOWN
        head.startsWith("#!AMR-WB") -> AudioKind.AMR_WB
        head.startsWith("#!AMR") -> AudioKind.AMR_NB
        head.startsWith("ID3") || head.isMp3Frame() -> AudioKind.MP3
        head.startsWith("OggS") -> AudioKind.OGG
        // WAV needs "RIFF" at 0 and "WAVE" at 8, so a RIFF file of another type falls through to
        // the later checks.
        head.startsWith("RIFF") && head.matchAt(8, "WAVE") -> AudioKind.WAV
        // ISO BMFF：偏移 4 处是 "ftyp"；编码由其后的品牌标识决定。
        head.matchAt(4, "ftyp") ->
            if (head.asciiAt(8, 4).startsWith("3gp")) AudioKind.THREE_GP else AudioKind.AAC_MP4
        else -> AudioKind.UNKNOWN
    }

    /** mime 是不是 AMR 系列。 */
    fun isAmrCodec(mime: String?): Boolean =
        when (mime?.lowercase()) {
            "audio/amr", "audio/amr-wb", "audio/3gpp" -> true
            else -> false
        }

    /**
     * 是否需要先转码。UNKNOWN 时再看一眼扩展名。
     */
    fun shouldTranscode(file: File, kind: AudioKind): Boolean =
        kind.needsTranscode ||
            (kind == AudioKind.UNKNOWN && file.extension.lowercase() in TRANSCODE_EXT)

    /**
     * Consulted only for UNKNOWN headers. The extension is lowercased first, so "AMR" matches too.
     */
    private val TRANSCODE_EXT = setOf("amr", "awb", "3gp", "3gpp")

    // 11 位帧同步：首字节为 0xFF，次字节高 3 位为 1。
    private fun ByteArray.isMp3Frame(): Boolean =
        size >= 2 && (this[0].toInt() and 0xFF) == 0xFF && (this[1].toInt() and 0xE0) == 0xE0

    /**
     * Compares raw bytes with the US-ASCII encoding of the prefix. A header shorter than the
     * prefix is a non-match rather than an index error.
     */
    private fun ByteArray.startsWith(ascii: String): Boolean {
        val b = ascii.toByteArray(Charsets.US_ASCII)
        if (size < b.size) return false
        return b.indices.all { this[it] == b[it] }
    }

    private fun ByteArray.matchAt(offset: Int, ascii: String): Boolean {
        val b = ascii.toByteArray(Charsets.US_ASCII)
        if (size < offset + b.size) return false
        return b.indices.all { this[offset + it] == b[it] }
    }

    /**
     * Returns an empty string when the header is too short, so the "3gp" prefix test fails and a
     * truncated ftyp header is classified as AAC_MP4.
     */
    private fun ByteArray.asciiAt(offset: Int, len: Int): String {
        if (size < offset + len) return ""
        return String(this, offset, len, Charsets.US_ASCII)
    }
}
