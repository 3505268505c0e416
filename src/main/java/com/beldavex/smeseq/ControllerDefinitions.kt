/*
 * Defines the controller lanes a sequence can edit and turns their stored 0..127 values into
 * values for playback. Lookups by id or display name resolve to a lane definition and fall back to
 * velocity. resolveMidiCc chooses the CC number for lanes that share stored data, based on patch
 * settings. Pitch bend anchors are first normalized: sorted, one point per step, values clamped.
 * Every sampler and evaluator then interpolates between neighbouring anchors through the same
 * curve function, and raw 7-bit values convert to semitones and then to 14-bit bend.
 */
package com.beldavex.smeseq

import android.content.Context
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

object ControllerDefinitions {
    const val LEVEL_STORAGE_ID = "level"
    const val PAN_STORAGE_ID = "pan"
    const val PITCH_BEND_STORAGE_ID = "pitch_bend"

    private val PITCH_BEND_GUIDE_VALUES = listOf(127, 96, 64, 32, 0)

    val VELOCITY = ControllerLaneDefinition("velocity", "Velocity", editsVelocity = true)
    val MODULATION = ControllerLaneDefinition("cc1_modulation", "Modulation (CC 1)", midiCc = 1, usesNodeEditor = true)
    /**
     * VOLUME and EXPRESSION share the "level" storage id, and BALANCE and PAN share "pan", so each
     * pair reads and writes one stored lane; resolveMidiCc decides which CC that lane sends.
     */
    val VOLUME = ControllerLaneDefinition("cc7_volume", "Volume (CC 7)", midiCc = 7, usesNodeEditor = true, storageId = LEVEL_STORAGE_ID)
    val EXPRESSION = ControllerLaneDefinition("cc11_expression", "Expression (CC 11)", midiCc = 11, usesNodeEditor = true, storageId = LEVEL_STORAGE_ID)
    val BALANCE = ControllerLaneDefinition("cc8_balance", "Balance (CC 8)", midiCc = 8, usesNodeEditor = true, storageId = PAN_STORAGE_ID)
    val PAN = ControllerLaneDefinition("cc10_pan", "Pan (CC 10)", midiCc = 10, usesNodeEditor = true, storageId = PAN_STORAGE_ID)
    val SUSTAIN_PEDAL = ControllerLaneDefinition("cc64_sustain_pedal", "Sustain Pedal (CC 64)", midiCc = 64, usesNodeEditor = true, isBinaryToggle = true)
    val PITCH_BEND = ControllerLaneDefinition("pitch_bend", "Pitch Bend", usesNodeEditor = true, isPitchBend = true, storageId = PITCH_BEND_STORAGE_ID)

    /**
     * These definitions are left out of ALL, so byDisplayName and any list built from ALL never
     * offer them, while byId still resolves their ids.
     */
    private val LEVEL_INTERNAL = ControllerLaneDefinition(LEVEL_STORAGE_ID, "Level", null, false, true, false, false, LEVEL_STORAGE_ID, false)
    private val PAN_INTERNAL = ControllerLaneDefinition(PAN_STORAGE_ID, "Pan", 10, false, true, false, false, PAN_STORAGE_ID, false)

    val ALL = listOf(
        VELOCITY,
        PITCH_BEND,
        MODULATION,
        VOLUME,
        EXPRESSION,
        BALANCE,
        PAN,
        SUSTAIN_PEDAL,
    )

    private val INTERNAL = listOf(LEVEL_INTERNAL, PAN_INTERNAL)
    private val ALL_WITH_INTERNAL = ALL + INTERNAL

    /**
     * A null or unknown id returns VELOCITY instead of failing, so callers always get a usable
     * definition.
     */
    fun byId(id: String?): ControllerLaneDefinition = ALL_WITH_INTERNAL.firstOrNull { it.id == id } ?: VELOCITY
    /**
     * Matches only the unlocalized displayName of public lanes; a localized string will not match
     * and falls back to VELOCITY.
     */
    fun byDisplayName(name: String?): ControllerLaneDefinition = ALL.firstOrNull { it.displayName == name } ?: VELOCITY
    fun localizedDisplayName(context: Context, definition: ControllerLaneDefinition): String {
        return when (definition.id) {
            VELOCITY.id -> context.getString(R.string.controller_velocity)
            MODULATION.id -> context.getString(R.string.controller_modulation)
            VOLUME.id -> context.getString(R.string.controller_volume)
            EXPRESSION.id -> context.getString(R.string.controller_expression)
            BALANCE.id -> context.getString(R.string.controller_balance)
            PAN.id -> context.getString(R.string.controller_pan)
            SUSTAIN_PEDAL.id -> context.getString(R.string.controller_sustain_pedal)
            PITCH_BEND.id -> context.getString(R.string.controller_pitch_bend)
            LEVEL_INTERNAL.id -> context.getString(R.string.controller_level)
            else -> definition.displayName
        }
    }
    fun storageIdFor(id: String?): String = byId(id).storageId

    /**
     * Any lane stored as "level" sends CC 7 only when levelCcMode is exactly "CC7"; otherwise,
     * including null settings, it sends 11. For example, VOLUME with null settings resolves to 11,
     * not its own midiCc 7. Pan works the same way with 8 and 10.
     */
    fun resolveMidiCc(controllerId: String?, patchSettings: PatchSettingsData?): Int? {
        val definition = byId(controllerId)
        if (definition.isPitchBend) return null
        return when (definition.storageId) {
            LEVEL_STORAGE_ID -> if (patchSettings?.levelCcMode == "CC7") 7 else 11
            PAN_STORAGE_ID -> if (patchSettings?.panCcMode == "CC8") 8 else 10
            else -> definition.midiCc
        }
    }

    fun effectivePlaybackValueAtStep(definition: ControllerLaneDefinition, points: List<ControllerPointData>?, step: Float, fallbackValue: Int): Int {
        // Takes the latest point at or before the step with no interpolation, so the value holds
        // until the next point. The 0.0001 tolerance lets a point at step 4 count for a float step
        // of 3.99995.
        val point = (points ?: emptyList())
            .filter { it.step <= step + 0.0001f }
            .maxByOrNull { it.step }
        return if (point != null) {
            definition.playbackValue(point.value)
        } else {
            fallbackValue.coerceIn(0, 127)
        }
    }

    fun pitchBendGuideValues(): List<Int> = PITCH_BEND_GUIDE_VALUES

    fun pitchBendDisplayLabels(): List<Pair<Int, String>> = listOf(
        127 to "+2 st",
        96 to "+1 st",
        64 to "0",
        32 to "-1 st",
        0 to "-2 st",
    )

    /**
     * The range is split at 32, 64 and 96, one semitone per band. The top band divides by 31 so
     * that 127 reaches exactly +2. For example, 80 gives 16/32 = +0.5 and 0 gives -2.
     */
    fun pitchBendRawToSemitone(rawValue: Int): Float {
        val value = rawValue.coerceIn(0, 127)
        return when {
            value >= 96 -> 1f + (((value - 96) / 31f))
            value >= 64 -> (value - 64) / 32f
            value >= 32 -> -((64 - value) / 32f)
            else -> -1f - (((32 - value) / 32f))
        }
    }

    /**
     * The positive side scales by 8191 and the negative side by 8192, so +2 st maps to 16383, 0 to
     * 8192 and -2 st to 0. For example, raw 96 gives +1 st, normalized 0.5, and 4095.5 + 8192
     * rounds to 12288.
     */
    fun pitchBendRawTo14Bit(rawValue: Int): Int {
        val semitone = pitchBendRawToSemitone(rawValue).coerceIn(-2f, 2f)
        val normalized = (semitone / 2f).coerceIn(-1f, 1f)
        return when {
            normalized >= 0f -> ((normalized * 8191f) + 8192f).roundToInt().coerceIn(0, 16383)
            else -> ((normalized * 8192f) + 8192f).roundToInt().coerceIn(0, 16383)
        }
    }

    /**
     * sortedBy is stable, so when several points share a step, the last one in input order wins.
     * Values are clamped, but the curve fields are kept as authored.
     */
    private fun normalizedPitchBendPoints(points: List<ControllerPointData>?): List<ControllerPointData> {
        return points
            .orEmpty()
            .sortedBy { it.step }
            .groupBy { it.step }
            .mapNotNull { (_, groupedPoints) -> groupedPoints.lastOrNull() }
            .map {
                ControllerPointData(
                    step = it.step,
                    value = it.value.coerceIn(0, 127),
                    curveModeToNext = it.curveModeToNext,
                    curveAmountToNext = it.curveAmountToNext,
                )
            }
            .sortedBy { it.step }
    }

    /**
     * Modes outside 1..2 stay linear, and amount 64 is neutral. Above 64 the curve eases out
     * (moves fast early); below 64 it eases in. Mode 1 allows an exponent up to 15 and mode 2 up
     * to 5. For example, mode 2 with amount 127 at t = 0.5 gives 1 - 0.5^5 = 0.96875.
     */
    private fun pitchCurveProgress(mode: Int, amount: Int, t: Float): Float {
        val clampedT = t.coerceIn(0f, 1f)
        if (mode !in 1..2) return clampedT
        val centeredAmount = ((amount.coerceIn(0, 127) - 64f) / 63f).coerceIn(-1f, 1f)
        if (abs(centeredAmount) < 0.0001f) return clampedT
        val curveStrength = if (mode == 1) 14f else 4f
        val exponent = 1f + (abs(centeredAmount) * curveStrength)
        return if (centeredAmount >= 0f) {
            1f - (1f - clampedT).pow(exponent)
        } else {
            clampedT.pow(exponent)
        }
    }

    private fun evaluatePitchBendSegmentValue(start: ControllerPointData, end: ControllerPointData, t: Float): Int {
        // The shape of a segment always comes from its start point's curve fields; the end point's
        // curve fields shape the following segment.
        val progress = pitchCurveProgress(start.curveModeToNext, start.curveAmountToNext, t)
        return (start.value + ((end.value - start.value) * progress)).roundToInt().coerceIn(0, 127)
    }

    fun sampledPitchBendSubsteps(
        points: List<ControllerPointData>?,
        subdivisionsPerStep: Int = 16,
    ): List<PitchBendSubstepSample> {
        val normalizedPoints = normalizedPitchBendPoints(points)
        // Substep index is step × subdivisions, so with the default 16, anchors at steps 0 and 1
        // produce substeps 0 through 16 with t = k/16. Values below 1 are treated as 1.
        val safeSubdivisionsPerStep = subdivisionsPerStep.coerceAtLeast(1)
        if (normalizedPoints.isEmpty()) return emptyList()
        if (normalizedPoints.size == 1) {
            val singlePoint = normalizedPoints.first()
            return listOf(
                PitchBendSubstepSample(
                    substepIndex = singlePoint.step * safeSubdivisionsPerStep,
                    rawValue = singlePoint.value.coerceIn(0, 127),
                ),
            )
        }

        // Keys are substep indices, so an anchor written as one segment's end and the next
        // segment's start collapses into a single entry.
        val output = linkedMapOf<Int, Int>()
        for (index in 0 until normalizedPoints.lastIndex) {
            val start = normalizedPoints[index]
            val end = normalizedPoints[index + 1]
            val startSubstep = start.step * safeSubdivisionsPerStep
            val endSubstep = end.step * safeSubdivisionsPerStep
            output[startSubstep] = start.value.coerceIn(0, 127)
            val gap = (endSubstep - startSubstep).coerceAtLeast(0)
            // A gap of 1 means the two anchors are on adjacent substeps and there is nothing to
            // interpolate between them.
            if (gap > 1) {
                for (substep in (startSubstep + 1) until endSubstep) {
                    val t = (substep - startSubstep).toFloat() / gap
                    output[substep] = evaluatePitchBendSegmentValue(start, end, t)
                }
            }
            output[endSubstep] = end.value.coerceIn(0, 127)
        }
        return output.entries
            .sortedBy { it.key }
            .map { PitchBendSubstepSample(substepIndex = it.key, rawValue = it.value.coerceIn(0, 127)) }
    }

    /**
     * Expands sparse pitch bend anchors into one point per step
     * using each segment's authored curve mode and bend amount.
     *
     * - Linear segments (`curveModeToNext = 0`) remain straight.
     * - Curved segments (`curveModeToNext = 1/2`) are sampled smoothly.
     * - Anchor endpoints are always preserved.
     */
    fun sampledPitchBendPoints(points: List<ControllerPointData>?): List<ControllerPointData> {
        val normalizedPoints = normalizedPitchBendPoints(points)
        if (normalizedPoints.size <= 1) return normalizedPoints
        val output = mutableListOf<ControllerPointData>()
        for (index in 0 until normalizedPoints.lastIndex) {
            val start = normalizedPoints[index]
            val end = normalizedPoints[index + 1]
            // After the first segment, each start point was already added as the previous
            // segment's end, so this check adds it only once.
            if (output.none { it.step == start.step }) {
                output.add(
                    ControllerPointData(
                        step = start.step,
                        value = start.value,
                        curveModeToNext = start.curveModeToNext,
                        curveAmountToNext = start.curveAmountToNext,
                    ),
                )
            }
            val gap = (end.step - start.step).coerceAtLeast(0)
            if (gap > 1) {
                for (step in (start.step + 1) until end.step) {
                    val t = (step - start.step).toFloat() / gap
                    // Interpolated points pass no curve fields, so they take ControllerPointData's
                    // defaults; only anchors keep their authored curve.
                    output.add(
                        ControllerPointData(
                            step = step,
                            value = evaluatePitchBendSegmentValue(start, end, t),
                        ),
                    )
                }
            }
            output.add(
                ControllerPointData(
                    step = end.step,
                    value = end.value,
                    curveModeToNext = end.curveModeToNext,
                    curveAmountToNext = end.curveAmountToNext,
                ),
            )
        }
        // Keeps the last entry for each step, so every step appears once in ascending order.
        return output
            .sortedBy { it.step }
            .groupBy { it.step }
            .mapNotNull { (_, groupedPoints) -> groupedPoints.lastOrNull() }
            .sortedBy { it.step }
    }

    fun effectivePitchBendRawValueAtStep(points: List<ControllerPointData>?, step: Float, fallbackValue: Int): Int {
        val normalizedPoints = normalizedPitchBendPoints(points)
        if (normalizedPoints.isEmpty()) return fallbackValue.coerceIn(0, 127)
        // Before the first anchor the clamped fallback is returned. Past the last anchor, the last
        // anchor's value is held.
        val previous = normalizedPoints.lastOrNull { it.step <= step + 0.0001f } ?: return fallbackValue.coerceIn(0, 127)
        val next = normalizedPoints.firstOrNull { it.step > step + 0.0001f } ?: return previous.value.coerceIn(0, 127)
        // Steps are distinct after normalization, so the span is at least 1 anyway. For example,
        // anchors at step 4 (value 64) and step 8 (value 96) on a linear segment give 80 at step
        // 6.
        val span = (next.step - previous.step).coerceAtLeast(1)
        val t = ((step - previous.step) / span).coerceIn(0f, 1f)
        return evaluatePitchBendSegmentValue(previous, next, t)
    }
}
