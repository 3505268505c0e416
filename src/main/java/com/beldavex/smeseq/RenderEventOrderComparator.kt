/*
 * Orders render events by a wrapped comparator, then by their order value. Events that
 * RenderEventFrameComparator ties on one frame then keep a fixed sequence.
 */
package com.beldavex.smeseq

class RenderEventOrderComparator(
    private val baseComparator: Comparator<AudioExportRenderer.RenderEvent>
) : Comparator<AudioExportRenderer.RenderEvent> {
    override fun compare(
        a: AudioExportRenderer.RenderEvent,
        b: AudioExportRenderer.RenderEvent,
    ): Int {
        val baseCompare = baseComparator.compare(a, b)
        if (baseCompare != 0) return baseCompare
        return compareValues(a.order, b.order)
    }
}
