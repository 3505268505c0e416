/*
 * Lists the snap grids offered to the pattern editor and the arranger. Each entry holds its stored
 * name, its display label, a step size in Timing units for patterns, and a subdivision count per
 * bar for the arranger. fromName turns a stored name back into an entry and falls back to a
 * default when the name is missing or unknown.
 */
package com.beldavex.smeseq

enum class SnapResolution(
    val storageName: String,
    val label: String,
    val patternStepSize: Int,
    val arrangerSubdivisionsPerBar: Int
) {
    /**
     * In the arranger, OFF and BAR both use one subdivision per bar.
     */
    OFF("OFF", "Off", patternStepSize = Timing.OFF_STEP, arrangerSubdivisionsPerBar = 1),
    BAR("BAR", "Bar", patternStepSize = Timing.STEPS_PER_BAR, arrangerSubdivisionsPerBar = 1),
    BEAT("BEAT", "Beat", patternStepSize = Timing.STEPS_PER_BEAT, arrangerSubdivisionsPerBar = 4),
    EIGHTH("EIGHTH", "1/8", patternStepSize = Timing.STEPS_PER_EIGHTH, arrangerSubdivisionsPerBar = 8),
    SIXTEENTH("SIXTEENTH", "1/16", patternStepSize = Timing.STEPS_PER_SIXTEENTH, arrangerSubdivisionsPerBar = 16),
    THIRTY_SECOND("THIRTY_SECOND", "1/32", patternStepSize = Timing.STEPS_PER_THIRTY_SECOND, arrangerSubdivisionsPerBar = 32);

    companion object {
        fun fromName(name: String?): SnapResolution {
            // Matches either storageName or the enum constant name. For example, fromName(null) or
            // fromName("1/4") returns SIXTEENTH.
            return entries.firstOrNull { it.storageName == name || it.name == name } ?: SIXTEENTH
        }

        fun patternOptions(): List<SnapResolution> =
            listOf(OFF, BAR, BEAT, EIGHTH, SIXTEENTH, THIRTY_SECOND)

        /**
         * Omits THIRTY_SECOND, so the arranger grid is at most 16 subdivisions per bar.
         */
        fun arrangerOptions(): List<SnapResolution> =
            listOf(OFF, BAR, BEAT, EIGHTH, SIXTEENTH)
    }
}
