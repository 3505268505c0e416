/*
 * Orders MIDI plan controller events by ascending tick only, and it can serve as the base for
 * ControllerNumberComparator.
 */
package com.beldavex.smeseq

class PlanControllerTickComparator : Comparator<AudioExportRenderer.MidiPlanController> {
    override fun compare(
        a: AudioExportRenderer.MidiPlanController,
        b: AudioExportRenderer.MidiPlanController,
    ): Int = compareValues(a.tick, b.tick)
}
