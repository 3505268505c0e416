/*
 * Keeps up to 24 stereo samples processed by the native RubberBand routine. They are keyed by
 * source array identity, frame range, output length and processing settings. The map runs in
 * access order, so each lookup refreshes an entry, and inserting a 25th entry drops the least
 * recently used one. The lock guards only lookup and store. Native processing runs outside it, so
 * two threads may process the same key, and the later store replaces the earlier one.
 */
package com.beldavex.smeseq

import java.util.LinkedHashMap
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

object RubberBandSampleCache {
    private const val MAX_ENTRIES = 24
    private val cache = object : LinkedHashMap<String, AudioSampleCache.DecodedSample>(MAX_ENTRIES, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, AudioSampleCache.DecodedSample>?): Boolean {
            return size > MAX_ENTRIES
        }
    }

    fun getProcessedSample(
        source: AudioSampleCache.DecodedSample,
        sourceStartFrame: Int,
        sourceEndFrameExclusive: Int,
        outputFrameCount: Int,
        pitchSemitones: Int = 0,
        preserveFormants: Boolean = true,
        outputSampleRate: Int = source.sampleRate
    ): AudioSampleCache.DecodedSample? {
        // Null means the native library is missing, the range holds no frames or processing
        // failed; nothing is cached then.
        if (!NativeAudioProcessor.isAvailable()) return null
        // The start is clamped into the sample and the end is forced past it. With 100 frames,
        // start 120 becomes 100 and returns null, while start 10 with end 5 yields one frame.
        val clampedStart = sourceStartFrame.coerceIn(0, source.frameCount)
        if (clampedStart >= source.frameCount) return null
        val clampedEnd = sourceEndFrameExclusive.coerceIn(clampedStart + 1, source.frameCount)
        val safeOutputFrameCount = outputFrameCount.coerceAtLeast(1)
        // The identity of the PCM array tells apart samples of equal rate and length.
        val key = "${System.identityHashCode(source.pcmStereo)}|${source.sampleRate}|${source.frameCount}|$clampedStart|$clampedEnd|$safeOutputFrameCount|$pitchSemitones|$preserveFormants|$outputSampleRate|${source.pcmStereo.size}"

        synchronized(this) {
            cache[key]?.let { return it }
        }

        val inputFrames = clampedEnd - clampedStart
        val interleaved = FloatArray(inputFrames * 2)
        // Interleaved stereo holds two floats per frame, so the frame offset and the length are
        // doubled.
        System.arraycopy(source.pcmStereo, clampedStart * 2, interleaved, 0, interleaved.size)
        val shifted = NativeAudioProcessor.rubberBandProcessStereo(
            interleaved,
            inputFrames,
            source.sampleRate.coerceAtLeast(1),
            safeOutputFrameCount,
            pitchSemitones.toFloat(),
            preserveFormants
        ) ?: return null

        // The output rate is only recorded here; processing uses the source rate.
        val processed = AudioSampleCache.DecodedSample(
            sampleRate = outputSampleRate.coerceAtLeast(1),
            channelCount = 2,
            pcmStereo = shifted,
            frameCount = shifted.size / 2
        )

        synchronized(this) {
            cache[key] = processed
        }
        return processed
    }

    @Synchronized
    fun clear() {
        cache.clear()
    }
}
