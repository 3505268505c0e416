/*
 * Orders Type0 events by a wrapped comparator, then by order, which fixes the sequence of events
 * that the base comparator ties.
 */
package com.beldavex.smeseq

class Type0EventOrderComparator(
    private val baseComparator: Comparator<Type0Event>
) : Comparator<Type0Event> {
    override fun compare(a: Type0Event, b: Type0Event): Int {
        val baseCompare = baseComparator.compare(a, b)
        if (baseCompare != 0) return baseCompare
        return compareValues(a.order, b.order)
    }
}
