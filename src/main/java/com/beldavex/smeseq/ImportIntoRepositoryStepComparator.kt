package com.beldavex.smeseq

/**
 * Sorte les MidiNoteData par étape de début croissante.
 */
class ImportIntoRepositoryStepComparator : Comparator<MidiNoteData> {
    /**
     * compareTo, not subtraction, so extreme step values cannot overflow the result.
     */
    override fun compare(a: MidiNoteData, b: MidiNoteData): Int =
        a.startStep.compareTo(b.startStep)
}
