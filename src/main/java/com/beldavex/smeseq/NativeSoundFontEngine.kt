/*
 * Binding to the native SoundFont synthesiser in the sme_soundfont library, loaded once when the
 * object is first used. noteOn starts a voice under a caller-chosen token that noteOff later uses.
 * Pitch bend, controllers and allNotesOffForRoute instead address a route key plus soundfont path,
 * bank and program. render and renderBus fill a short buffer for the given frame count, the latter
 * for one output slot.
 */
package com.beldavex.smeseq

object NativeSoundFontEngine {
    /**
     * Catching Throwable also covers UnsatisfiedLinkError, so a missing library leaves this false
     * instead of crashing; any external call would then still throw.
     */
    private val isAvailable: Boolean = try {
        System.loadLibrary("sme_soundfont")
        true
    } catch (_: Throwable) {
        false
    }

    fun isAvailable(): Boolean = isAvailable

    external fun init(sampleRate: Int): Boolean

    external fun noteOn(
        routeKey: String,
        token: String,
        soundfontPath: String,
        bank: Int,
        program: Int,
        pitch: Int,
        velocity: Int,
        pan: Int,
        level: Int,
        channelVolume: Int,
        levelController: Int,
        modulation: Int,
        filterCutoff: Int,
        filterResonance: Int,
        ampAttack: Int,
        ampDecay: Int,
        ampSustain: Int,
        ampRelease: Int,
        filterAttack: Int,
        filterDecay: Int,
        filterSustain: Int,
        filterRelease: Int,
        filterEnvAmount: Int,
        filterLfoRate: Int,
        filterLfoDepth: Int,
        vibratoRate: Int,
        vibratoDepth: Int,
        tremoloRate: Int,
        tremoloDepth: Int
    ): Boolean

    external fun noteOff(token: String)

    external fun sendPitchBend(
        routeKey: String,
        soundfontPath: String,
        bank: Int,
        program: Int,
        pitchWheel14Bit: Int,
        pitchRangeSemitones: Float
    ): Boolean

    external fun sendControl(
        routeKey: String,
        soundfontPath: String,
        bank: Int,
        program: Int,
        controller: Int,
        value: Int
    ): Boolean

    external fun render(shortBuffer: ShortArray, frames: Int): Int

    external fun renderBus(shortBuffer: ShortArray, frames: Int, outputSlotIndex: Int): Int

    external fun allNotesOffForRoute(routeKey: String, soundfontPath: String)

    external fun allNotesOff()

    external fun shutdown()
}
