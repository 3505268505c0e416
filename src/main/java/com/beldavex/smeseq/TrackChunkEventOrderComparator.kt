/*
 * Orders track chunk events by a wrapped comparator, then by order. With a tick base, orders 1 and
 * 0 on tick 96 put order 0 first.
 */
package com.beldavex.smeseq

class TrackChunkEventOrderComparator(
    private val baseComparator: Comparator<TrackChunkEvent>
) : Comparator<TrackChunkEvent> {
    override fun compare(a: TrackChunkEvent, b: TrackChunkEvent): Int {
        val baseCompare = baseComparator.compare(a, b)
        if (baseCompare != 0) return baseCompare
        return compareValues(a.order, b.order)
    }
}
