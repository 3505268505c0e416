package com.beldavex.smeseq

/**
 * Sorts MidiNoteData by ascending start step,
 * then by ascending pitch for equal steps.
 */
class ImportIntoRepositoryPitchComparator(
    private val stepComparator: Comparator<MidiNoteData>
) : Comparator<MidiNoteData> {
    /**
     * Pitch breaks ties only when the wrapped comparator returns zero, e.g. (step 4, pitch 60)
     * before (4, 62).
     */
    override fun compare(a: MidiNoteData, b: MidiNoteData): Int =
        stepComparator.compare(a, b).let { stepComp ->
            if (stepComp != 0) stepComp else a.pitch.compareTo(b.pitch)
        }
}
