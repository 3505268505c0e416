package com.beldavex.smeseq

/**
 * Sorts MidiNoteData by ascending start step.
 */
class ImportIntoRepositoryStepComparator : Comparator<MidiNoteData> {
    /**
     * compareTo, not subtraction, so extreme step values cannot overflow the result.
     */
    override fun compare(a: MidiNoteData, b: MidiNoteData): Int =
        a.startStep.compareTo(b.startStep)
}
