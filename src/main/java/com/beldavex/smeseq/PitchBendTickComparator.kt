/*
 * Orders MIDI plan pitch bends by ascending tick only, so bends on one tick compare equal.
 */
package com.beldavex.smeseq

class PitchBendTickComparator : Comparator<AudioExportRenderer.MidiPlanPitchBend> {
    override fun compare(
        a: AudioExportRenderer.MidiPlanPitchBend,
        b: AudioExportRenderer.MidiPlanPitchBend,
    ): Int = compareValues(a.tick, b.tick)
}
