/*
 * Orders Type0 events by ascending tick alone, so events on one tick compare equal.
 */
package com.beldavex.smeseq

class Type0EventTickComparator : Comparator<Type0Event> {
    override fun compare(a: Type0Event, b: Type0Event): Int {
        return compareValues(a.tick, b.tick)
    }
}
