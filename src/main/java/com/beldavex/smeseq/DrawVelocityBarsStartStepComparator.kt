/*
 * Orders notes by ascending startStep, comparing only startStep so equal starts tie.
 */
package com.beldavex.smeseq

class DrawVelocityBarsStartStepComparator<T> : Comparator<MidiNoteData> {
    override fun compare(
        a: MidiNoteData,
        b: MidiNoteData
    ): Int = compareValues(a.startStep, b.startStep)
}
