package com.jf.chaincall.call

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Mixes raw call-recording PCM tracks down to a single mono track so every audible channel ends up in the output.
 *
 * This mixer:
 *
 * - drops silent channels before mixing,
 * - boosts a weak side toward the strongest audible side (gain capped at [MAX_GAIN]),
 * - resamples unequal channel rates onto a common mono timeline,
 * - scales the sum against a safe headroom target (no hard clipping).
 *
 * Pure arithmetic, with no Android dependencies.
 */
object CallRecordingMix {

    /** One decoded track: interleaved signed 16-bit PCM plus its format. */
    class Track(val samples: ShortArray, val sampleRate: Int, val channels: Int)

    /** Downmixed mono audio. [boosted] is true when a quiet channel was gain-boosted to balance speech levels. */
    class Mono(val samples: ShortArray, val sampleRate: Int, val boosted: Boolean)

    internal const val SILENCE_PEAK = 80
    private const val MAX_GAIN = 24.0
    private const val TARGET_PEAK = 24_000

    /**
     * Mixes [tracks] to a single mono track at the highest input sample rate seen. Channels are boosted when needed
     * so the weaker speaker shares dynamic range with the stronger one, then summed with headroom scaling.
     */
    fun toMono(tracks: List<Track>): Mono {
        val valid = tracks.filter { it.samples.isNotEmpty() && it.sampleRate > 0 && it.channels > 0 }
        if (valid.isEmpty()) return Mono(ShortArray(0), 0, false)
        val targetRate = valid.maxOf { it.sampleRate }
        // Every decoded channel resampled onto the common target rate.
        val channelData = valid.flatMap { track ->
            val ch = track.channels.coerceAtLeast(1)
            // A trailing partial frame is dropped.
            val frames = track.samples.size / ch
            if (frames <= 0) emptyList<ShortArray>() else (0 until ch).map { c ->
                val plane = ShortArray(frames) { i -> track.samples[i * ch + c] }
                resample(plane, track.sampleRate, targetRate)
            }
        }
        if (channelData.isEmpty()) return Mono(ShortArray(0), targetRate, false)

        val peaks = channelData.map { peakOf(it) }
        val audible = channelData.indices.filter { peaks[it] >= SILENCE_PEAK }
        // With no audible channel, the first (silent) plane is returned. A single audible plane is
        // returned as is, with no gain or headroom scaling.
        if (audible.size <= 1) {
            val idx = audible.firstOrNull() ?: 0
            return Mono(channelData[idx], targetRate, false)
        }

        // At this point audible holds at least two entries, so maxOrNull is non-null.
        val refPeak = audible.map { peaks[it] }.maxOrNull()!!
        val adjusted = mutableListOf<ShortArray>()
        var boosted = false
        for (idx in audible) {
            val peak = peaks[idx].toDouble()
            // Gain is at least 1 because refPeak is the largest audible peak, and at most
            // MAX_GAIN. For example, with refPeak 12000 a peak of 200 gets min(12000, 4800) / 200
            // = 24, and a peak of 6000 gets 2.
            val target = min(refPeak.toDouble(), peak * MAX_GAIN)
            val gain = target / peak
            // Gains up to 1.05 count as unity, so near-equal channels are passed through unchanged
            // and do not set boosted.
            if (gain > 1.05) boosted = true
            adjusted.add(if (gain <= 1.05) channelData[idx] else applyGain(channelData[idx], gain))
        }
        val length = adjusted.maxOf { it.size }
        // Summing in Int avoids Short overflow. Planes shorter than the longest one add nothing
        // past their end.
        val sums = IntArray(length)
        for (plane in adjusted) {
            for (i in plane.indices) sums[i] += plane[i].toInt()
        }
        var peak = 0
        for (i in 0 until length) {
            val a = abs(sums[i])
            if (a > peak) peak = a
        }
        // The Int sums can exceed 16-bit range, so they are scaled down only when their peak
        // passes TARGET_PEAK. A peak of 40000 gives scale 0.6.
        val scale = if (peak > TARGET_PEAK) TARGET_PEAK.toDouble() / peak else 1.0
        val samples = ShortArray(length) { i -> (sums[i] * scale).roundToInt().coerceIn(-32768, 32767).toShort() }
        return Mono(samples, targetRate, boosted)
    }

    /** Linear resample [input] from [fromRate] to [toRate]. Returns [input] untouched when rates already match. */
    private fun resample(input: ShortArray, fromRate: Int, toRate: Int): ShortArray {
        if (input.isEmpty() || fromRate == toRate || fromRate <= 0 || toRate <= 0) return input
        // Multiplying as Long keeps size * rate from overflowing Int. For example, 100 samples
        // going from 8000 to 16000 Hz gives 200.
        val outLen = (input.size.toLong() * toRate / fromRate).toInt().coerceAtLeast(1)
        val out = ShortArray(outLen)
        val step = fromRate.toDouble() / toRate
        val last = input.lastIndex
        for (i in 0 until outLen) {
            val srcPos = i * step
            // Indices are clamped to the last sample, so the tail repeats that sample instead of
            // reading past the end.
            val i0 = srcPos.toInt().coerceIn(0, last)
            val i1 = (i0 + 1).coerceAtMost(last)
            val frac = (srcPos - i0).coerceIn(0.0, 1.0)
            out[i] = (input[i0] * (1.0 - frac) + input[i1] * frac).roundToInt().coerceIn(-32768, 32767).toShort()
        }
        return out
    }

    private fun peakOf(samples: ShortArray): Int {
        var peak = 0
        for (v in samples) {
            val a = abs(v.toInt())
            if (a > peak) peak = a
        }
        return peak
    }

    private fun applyGain(samples: ShortArray, gain: Double): ShortArray {
        return ShortArray(samples.size) { i -> (samples[i] * gain).roundToInt().coerceIn(-32768, 32767).toShort() }
    }
}
