/*
 * Describes mixer effects by name: default parameter values for each known effect, the ordered
 * parameters an editor shows, and the text each raw 0..127 value displays as (ms, seconds, dB, pan
 * side, note length). Specs and the getInt/setInt and getBoolean/setBoolean accessors share the
 * same string keys, so a spec's key is what the caller passes back to read or write that field.
 * Sync delay helpers convert between the stored 0..127 delay value and an index into the
 * note-length list, and the conversions are built so a round trip lands on the same entry.
 */
package com.beldavex.smeseq

import java.util.Locale
import kotlin.math.log10
import kotlin.math.roundToInt

object MixerEffectSpecs {
    /**
     * Eighteen labels ordered from shortest to longest, so lastIndex is 17 and the 0..127 value is
     * spread evenly over them.
     */
    private val syncDelayChoices = listOf(
        "1/16 Triple", "1/16", "1/16 Dotted",
        "1/8 Triple", "1/8", "1/8 Dotted",
        "1/4 Triple", "1/4", "1/4 Dotted",
        "1/2 Triple", "1/2", "1/2 Dotted",
        "Bar Triple", "Bar", "Bar Dotted",
        "2 Bars Triple", "2 Bars", "2 Bars Dotted"
    )

    /**
     * The default formatter passes this spec's own key to valueText, so a spec without a custom
     * formatter shows the raw integer, or L/C/R for "pan".
     */
    data class ParameterSpec(
        val key: String,
        val label: String,
        val min: Int = 0,
        val max: Int = 127,
        val formatter: (MixerEffectData) -> String = { effect -> valueText(effect, key) }
    )

    /**
     * Only the effect name picks the starting values; any other name gets the MixerEffectData
     * defaults. Tape Delay starts with sync on, so its delayTime of 48 shows as a note length.
     */
    fun createDefaultEffect(category: String, name: String): MixerEffectData {
        return when (name) {
            "Vol/Pan" -> MixerEffectData(category = category, name = name, volume = 100, pan = 64)
            "Reverb" -> MixerEffectData(category = category, name = name, wetLevel = 68, dryLevel = 96, size = 72, decay = 78, damp = 54, preDelay = 20, stereoWidth = 82)
            "Tape Delay" -> MixerEffectData(category = category, name = name, wetLevel = 56, dryLevel = 96, stereoWidth = 96, feedback = 48, delayTime = 48, sync = true)
            "Early Reflection" -> MixerEffectData(category = category, name = name, wetLevel = 72, dryLevel = 100, size = 54, width = 72, lowCut = 8, highCut = 118)
            else -> MixerEffectData(category = category, name = name)
        }
    }

    /**
     * List order is display order, and an unknown name yields an empty list. Every key here must
     * match a branch in getInt and setInt, or it reads as 0 and writes are dropped.
     */
    fun specsFor(effect: MixerEffectData): List<ParameterSpec> = when (effect.name) {
        "Vol/Pan" -> listOf(
            ParameterSpec("volume", "Volume") { volumeDbText(it.volume) },
            ParameterSpec("pan", "Pan") { panText(it.pan) }
        )
        "Reverb" -> listOf(
            ParameterSpec("wetLevel", "Wet Level"),
            ParameterSpec("dryLevel", "Dry Level"),
            ParameterSpec("size", "Size") { earlyReflectionSizeText(it.size) },
            ParameterSpec("decay", "Decay") { decaySecondsText(it.decay) },
            ParameterSpec("damp", "Damp"),
            ParameterSpec("preDelay", "Pre-Delay") { preDelayText(it.preDelay) },
            ParameterSpec("stereoWidth", "Stereo Width")
        )
        "Tape Delay" -> listOf(
            ParameterSpec("wetLevel", "Wet Level"),
            ParameterSpec("dryLevel", "Dry Level"),
            ParameterSpec("feedback", "Feedback"),
            ParameterSpec("delayTime", "Delay Time") { delayTimeText(it.delayTime, it.sync) },
            ParameterSpec("stereoWidth", "Stereo Width")
        )
        "Early Reflection" -> listOf(
            ParameterSpec("wetLevel", "Wet Level"),
            ParameterSpec("dryLevel", "Dry Level"),
            ParameterSpec("size", "Size") { earlyReflectionSizeText(it.size) },
            ParameterSpec("width", "Width"),
            ParameterSpec("lowCut", "Low Cut"),
            ParameterSpec("highCut", "High Cut")
        )
        else -> emptyList()
    }

    /**
     * An unknown key returns 0 instead of failing.
     */
    fun getInt(effect: MixerEffectData, key: String): Int = when (key) {
        "wetLevel" -> effect.wetLevel
        "dryLevel" -> effect.dryLevel
        "volume" -> effect.volume
        "pan" -> effect.pan
        "size" -> effect.size
        "decay" -> effect.decay
        "damp" -> effect.damp
        "preDelay" -> effect.preDelay
        "stereoWidth" -> effect.stereoWidth
        "feedback" -> effect.feedback
        "delayTime" -> effect.delayTime
        "width" -> effect.width
        "lowCut" -> effect.lowCut
        "highCut" -> effect.highCut
        else -> 0
    }

    fun setInt(effect: MixerEffectData, key: String, value: Int) {
        // Clamps to 0..127 whatever min and max the spec holds, so 200 is stored as 127 and -5 as
        // 0. An unknown key changes nothing.
        val clamped = value.coerceIn(0, 127)
        when (key) {
            "wetLevel" -> effect.wetLevel = clamped
            "dryLevel" -> effect.dryLevel = clamped
            "volume" -> effect.volume = clamped
            "pan" -> effect.pan = clamped
            "size" -> effect.size = clamped
            "decay" -> effect.decay = clamped
            "damp" -> effect.damp = clamped
            "preDelay" -> effect.preDelay = clamped
            "stereoWidth" -> effect.stereoWidth = clamped
            "feedback" -> effect.feedback = clamped
            "delayTime" -> effect.delayTime = clamped
            "width" -> effect.width = clamped
            "lowCut" -> effect.lowCut = clamped
            "highCut" -> effect.highCut = clamped
        }
    }

    fun toggleSpecsFor(effect: MixerEffectData): List<Pair<String, String>> = when (effect.name) {
        else -> emptyList()
    }

    /**
     * Unknown keys read as false, and setBoolean ignores them.
     */
    fun getBoolean(effect: MixerEffectData, key: String): Boolean = when (key) {
        "sync" -> effect.sync
        "stereo" -> effect.stereo
        else -> false
    }

    fun setBoolean(effect: MixerEffectData, key: String, value: Boolean) {
        when (key) {
            "sync" -> effect.sync = value
            "stereo" -> effect.stereo = value
        }
    }

    private fun valueText(effect: MixerEffectData, key: String): String = when (key) {
        "pan" -> panText(effect.pan)
        else -> getInt(effect, key).toString()
    }

    private fun preDelayText(value: Int): String {
        // Maps to 0..250 ms; for example 64 gives 64/127*250 = 125.98, shown as "126 ms".
        val ms = ((value.coerceIn(0, 127) / 127f) * 250f).roundToInt()
        return "$ms ms"
    }

    // Maps the 0..127 value to a feedback gain and derives an approximate decay time in seconds.
    private fun decaySecondsText(value: Int): String {
        // Gain runs from 0.55 at 0 to 0.95 at 127. For the Reverb default 78 the gain is about
        // 0.796, log10 is about -0.0992, and -0.1311/-0.0992 shows as "1.32 s". 127 gives about
        // "5.88 s" and 0 about "0.50 s".
        val gain = (value.coerceIn(0, 127) / 127f) * 0.4f + 0.55f
        val seconds = if (gain >= 0.999f) {
            12f
        } else {
            val exponent = log10(gain.toDouble()).toFloat()
            (-0.1311f / exponent).coerceIn(0.2f, 12f)
        }
        return String.format(Locale.US, "%.2f s", seconds)
    }

    private fun earlyReflectionSizeText(value: Int): String {
        // Maps to 10..90 ms; the Reverb default 72 gives 72/127*80 + 10 = 55.35, shown as "55 ms".
        val ms = ((value.coerceIn(0, 127) / 127f) * 80f + 10f).roundToInt()
        return "$ms ms"
    }

    fun delayTimeText(value: Int, sync: Boolean): String {
        if (sync) return syncDelayChoices[syncDelayIndex(value)]
        // Free time spans 50..2000 ms with no clamping here; 48 gives 48/127*1950 + 50 = 787 ms,
        // and 127 reaches 2000, shown as "2.00 s".
        val ms = ((value / 127f) * 1950f + 50f).roundToInt()
        return if (ms >= 1000) String.format(Locale.US, "%.2f s", ms / 1000f) else "$ms ms"
    }

    fun syncDelayIndex(value: Int): Int {
        // Rounds to the nearest of the 18 entries; 48 gives 48/127*17 = 6.43, so index 6, "1/4
        // Triple".
        return ((value / 127f) * (syncDelayChoices.lastIndex))
            .roundToInt()
            .coerceIn(0, syncDelayChoices.lastIndex)
    }

    fun syncDelayValueFromIndex(index: Int): Int {
        val clampedIndex = index.coerceIn(0, syncDelayChoices.lastIndex)
        // Index 6 gives 6/17*127 = 44.8, stored as 45, and syncDelayIndex(45) rounds 6.02 back to
        // 6.
        return ((clampedIndex / syncDelayChoices.lastIndex.toFloat()) * 127f).roundToInt().coerceIn(0, 127)
    }

    fun syncDelayChoices(): List<String> = syncDelayChoices

    fun volumeDbText(value: Int): String {
        val db = volumeDbFromValue(value)
        return when {
            // Only value 0 reaches -100 dB; value 1 already shows "-99.0 dB".
            db <= -99.5 -> "-100 dB"
            // Unity (value 100) carries a plus sign and shows as "+0.0 dB".
            db >= 0.0 -> String.format(Locale.US, "+%.1f dB", db)
            else -> String.format(Locale.US, "%.1f dB", db)
        }
    }

    // 0..100 maps linearly to -100..0 dB, 101..127 to a boost of up to +10 dB.
    fun volumeDbFromValue(value: Int): Double {
        val clamped = value.coerceIn(0, 127)
        // Above 100 each step adds 10/27 dB, so 110 gives about +3.7 dB and 127 gives +10 dB.
        return if (clamped <= 100) {
            -100.0 + (clamped / 100.0) * 100.0
        } else {
            ((clamped - 100) / 27.0) * 10.0
        }
    }

    fun panText(value: Int): String {
        return when {
            // 64 is centre, so 0 shows "L64" and 127 shows "R63". The value is not clamped.
            value == 64 -> "C"
            value < 64 -> "L${64 - value}"
            else -> "R${value - 64}"
        }
    }
}
