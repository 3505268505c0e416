package com.beldavex.smeseq

/** Sorts MidiNoteData by step ascending then pitch ascending */
class ParseBytesPitchComparator(private val stepComparator: Comparator<MidiNoteData>) : Comparator<MidiNoteData> {
    /**
     * Pitch decides only on a zero from the wrapped comparator: (8, 60) before (8, 64).
     */
    override fun compare(a: MidiNoteData, b: MidiNoteData): Int = stepComparator.compare(a, b).let { sc -> if (sc != 0) sc else a.pitch.compareTo(b.pitch) }
}
