/*
 * Orders arranger clips by ascending track value alone, so clips on the same track tie.
 */
package com.beldavex.smeseq

class ClipTrackComparator : Comparator<SavedArrangerClipData> {
    override fun compare(a: SavedArrangerClipData, b: SavedArrangerClipData): Int {
        return compareValues(a.track, b.track)
    }
}
