/*
 * Binding to a native stereo processing function in the sme_soundfont library. isAvailable records
 * whether the library loaded, so callers can check it before making the external call.
 */
package com.beldavex.smeseq

object NativeAudioProcessor {
    private val isAvailable: Boolean = try {
        System.loadLibrary("sme_soundfont")
        true
    } catch (_: Throwable) {
        false
    }

    fun isAvailable(): Boolean = isAvailable

    external fun rubberBandProcessStereo(
        pcmStereo: FloatArray,
        inputFrameCount: Int,
        inputSampleRate: Int,
        outputFrameCount: Int,
        pitchSemitones: Float,
        preserveFormants: Boolean
    ): FloatArray?
}
