/*
 * Orders track chunk events by ascending tick alone and ignores order and bytes.
 */
package com.beldavex.smeseq

class TrackChunkEventTickComparator : Comparator<TrackChunkEvent> {
    override fun compare(a: TrackChunkEvent, b: TrackChunkEvent): Int {
        return compareValues(a.tick, b.tick)
    }
}
