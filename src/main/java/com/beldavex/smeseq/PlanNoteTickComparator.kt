/*
 * Orders MIDI plan notes by ascending start tick and ignores every other field, including pitch.
 */
package com.beldavex.smeseq

class PlanNoteTickComparator : Comparator<AudioExportRenderer.MidiPlanNote> {
    override fun compare(
        a: AudioExportRenderer.MidiPlanNote,
        b: AudioExportRenderer.MidiPlanNote,
    ): Int = compareValues(a.startTick, b.startTick)
}
