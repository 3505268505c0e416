/*
 * Sorts notes from earliest to latest startStep; equal startSteps compare as zero.
 */
package com.beldavex.smeseq

class DrawNoteOverlayStartStepComparator<T> : Comparator<MidiNoteData> {
    override fun compare(
        a: MidiNoteData,
        b: MidiNoteData
    ): Int = compareValues(a.startStep, b.startStep)
}
