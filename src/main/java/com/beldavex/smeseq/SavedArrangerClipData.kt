/*
 * Stores where an arranger clip sits, as a bar or an exact step, and which part of its pattern it
 * plays. Its getters resolve unset or negative values.
 */
package com.beldavex.smeseq

data class SavedArrangerClipData(
    val patternId: String,
    var track: Int,
    var startBar: Int,
    var lengthBars: Int = 1,
    var startStep: Int? = null,
    var clipOffsetSteps: Int = 0,
    var clipLengthSteps: Int? = null
) {
    // 1024 steps per bar
    fun resolvedStartStep(): Int = (startStep ?: (startBar * Timing.STEPS_PER_BAR)).coerceAtLeast(0)
    fun resolvedOffsetSteps(): Int = clipOffsetSteps.coerceAtLeast(0)
    fun resolvedLengthSteps(defaultPatternLengthSteps: Int): Int {
        // A non-positive pattern length falls back to the clip's bars, at least one step. An
        // explicit clipLengthSteps still takes precedence.
        val fallback = if (defaultPatternLengthSteps <= 0) maxOf(1, lengthBars * Timing.STEPS_PER_BAR) else defaultPatternLengthSteps
        return (clipLengthSteps ?: fallback).coerceAtLeast(1)
    }
}
