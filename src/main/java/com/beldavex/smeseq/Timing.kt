/*
 * Defines the sequencer's step grid of 1024 steps per bar (256 per beat) and rescales positions
 * and lengths saved at another resolution onto it.
 */
package com.beldavex.smeseq

object Timing {
    const val TIMING_RESOLUTION_VERSION: Int = 5
    const val LEGACY_STEPS_PER_BAR: Int = 16
    const val STEPS_PER_BAR: Int = 1024

    const val STEPS_PER_BEAT: Int = 256
    const val STEPS_PER_EIGHTH: Int = 128
    const val STEPS_PER_SIXTEENTH: Int = 64
    const val STEPS_PER_THIRTY_SECOND: Int = 32
    const val OFF_STEP: Int = 1

    fun migrateStepFromLegacy(step: Int, sourceStepsPerBar: Int): Int {
        if (sourceStepsPerBar <= 0 || sourceStepsPerBar == STEPS_PER_BAR) return step
        // Long arithmetic avoids overflow, and the division truncates. For example, legacy step 5
        // at 16 per bar becomes 320, and a non-positive source is returned unchanged.
        return ((step.toLong() * STEPS_PER_BAR.toLong()) / sourceStepsPerBar.toLong()).toInt()
    }

    fun migrateLengthFromLegacy(length: Int, sourceStepsPerBar: Int): Int {
        // A length that rounds down to 0 is raised to 1 step, e.g. length 1 at 2048 steps per bar.
        return migrateStepFromLegacy(length, sourceStepsPerBar).coerceAtLeast(1)
    }
}
