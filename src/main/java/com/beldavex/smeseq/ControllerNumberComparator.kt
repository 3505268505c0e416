/*
 * Orders MIDI plan controller events by a wrapped comparator and breaks its ties by controller
 * number, so wrapping PlanControllerTickComparator gives tick order, then controller order.
 */
package com.beldavex.smeseq

class ControllerNumberComparator(
    private val baseComparator: Comparator<AudioExportRenderer.MidiPlanController>
) : Comparator<AudioExportRenderer.MidiPlanController> {
    override fun compare(
        a: AudioExportRenderer.MidiPlanController,
        b: AudioExportRenderer.MidiPlanController,
    ): Int {
        val baseCompare = baseComparator.compare(a, b)
        if (baseCompare != 0) return baseCompare
        return compareValues(a.controller, b.controller)
    }
}
