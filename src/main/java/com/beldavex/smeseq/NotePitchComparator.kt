/*
 * Orders MIDI plan notes by a wrapped comparator and breaks its ties by pitch. With
 * PlanNoteTickComparator as the base, two notes starting on one tick sort lower pitch first.
 */
package com.beldavex.smeseq

class NotePitchComparator(
    private val baseComparator: Comparator<AudioExportRenderer.MidiPlanNote>
) : Comparator<AudioExportRenderer.MidiPlanNote> {
    override fun compare(
        a: AudioExportRenderer.MidiPlanNote,
        b: AudioExportRenderer.MidiPlanNote,
    ): Int {
        val baseCompare = baseComparator.compare(a, b)
        if (baseCompare != 0) return baseCompare
        return compareValues(a.pitch, b.pitch)
    }
}
