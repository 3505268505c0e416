package com.beldavex.smeseq

/** Sorts MidiNoteData by step ascending */
class ParseBytesStepComparator : Comparator<MidiNoteData> {
    /**
     * Equal start steps return zero; pitch and length play no part.
     */
    override fun compare(a: MidiNoteData, b: MidiNoteData): Int = a.startStep.compareTo(b.startStep)
}
